/*
 * Serializable chat message that carries the sender's credentials, the recipient's login, text and
 * an optional attached document. The text and document name read back as empty strings when null;
 * the content array is returned as stored, null included.
 */
package com.jalrero.dysolve.core.inet;

import java.io.Serializable;

public class SingleChatMessage implements Serializable {

    private UserCredentials credentials;

    private String targetUser;

    private String message;
    private String documentName;
    private String[] documentContent;

    public SingleChatMessage (UserCredentials credentials, String targetUser, String message, String documentName, String[] documentContent) {
        this.credentials = credentials;
        this.targetUser = targetUser;

        this.message = message;
        this.documentName = documentName;
        this.documentContent = documentContent;
    }

    /**
     * The author comes from the credentials' login, so this needs non-null credentials.
     */
    public String getAuthor() {
        return credentials.getLogin();
    }

    public String getTargetUser() {
        return targetUser;
    }

    public String getMessage() {
        return message != null ? message : "";
    }

    public String getDocumentName() {
        return documentName != null ? documentName : "";
    }

    public String[] getDocumentContent () {
        return documentContent;
    }
}
