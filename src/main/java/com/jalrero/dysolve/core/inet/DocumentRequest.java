/*
 * Serializable document operation. Each package-level factory fixes one of the four action codes
 * and fills only the fields that action uses, leaving the rest null. The folder listing and
 * document content can be set later on the same object through the setters.
 */
package com.jalrero.dysolve.core.inet;

import java.io.Serializable;

public class DocumentRequest implements Serializable {

    public static final int GET_SERVER_FOLDER_CONTENT = 101;
    public static final int GET_DOCUMENT = 102;
    public static final int ADD_DOCUMENT = 103;
    public static final int DEL_DOCUMENT = 104;

    private String documentName;
    private int action;

    private String[] serverFolderContent;
    private String[] documentContent;

    /**
     * Code outside this package cannot create instances, so every request built elsewhere comes
     * from a factory and carries a real action code.
     */
    private DocumentRequest () {}

    /**
     * Only the action is set; the name and both arrays stay null.
     */
    static DocumentRequest createServerFolderContentRequest () {
        DocumentRequest dr = new DocumentRequest();
        dr.action = GET_SERVER_FOLDER_CONTENT;

        return dr;
    }

    static DocumentRequest createGetDocumentRequest (String documentName) {
        DocumentRequest dr = new DocumentRequest();
        dr.documentName = documentName;
        dr.action = GET_DOCUMENT;

        return dr;
    }

    /**
     * The caller's array is stored by reference, so changes the caller makes before the request is
     * written show up in what is sent.
     */
    static DocumentRequest createAddDocumentRequest (String documentName, String[] documentContent) {
        DocumentRequest dr = new DocumentRequest();
        dr.documentName = documentName;
        dr.documentContent = documentContent;
        dr.action = ADD_DOCUMENT;

        return dr;
    }

    /**
     * Only the name travels; the server side is left to decide what a missing document means.
     */
    static DocumentRequest createRemoveRequest (String documentName) {
        DocumentRequest dr = new DocumentRequest();
        dr.documentName = documentName;
        dr.action = DEL_DOCUMENT;

        return dr;
    }

    public int getAction () {
        return action;
    }

    public String getDocumentName () {
        return documentName;
    }

    public void setServerFolderContent (String[] content) {
        serverFolderContent = content;
    }

    public String[] getServerFolderContent () {
        return serverFolderContent;
    }

    public void setDocumentContent (String[] documentContent) {
        this.documentContent = documentContent;
    }

    public String[] getDocumentContent () {
        return documentContent;
    }
}
