/*
 * Carries one client-server request and its reply as a single serializable object. Each
 * package-private constructor pairs the caller's credentials with one payload, draws a random hash
 * string and fixes the action code. createUpdateNotification instead builds a server notice that
 * has an update code and no action. Handlers fill in the reply through the add and set methods,
 * which write into that payload, and flag an error or completion on the task itself. Getters for a
 * payload the task lacks return an empty string or null.
 */
package com.jalrero.dysolve.core.inet;

import com.jalrero.dysolve.core.parser.Input;

import java.io.Serializable;
import java.util.LinkedList;

public class SingleNetworkTask implements Serializable {

    /**
     * UPDATE_DOCUMENTS is also the action of a task built from credentials alone. Other actions
     * come from the payload or from constants in ContactList, UserAccount and UserAccountList.
     */
    public static final int UPDATE_DOCUMENTS = 1;
    public static final int UPDATE_CONTACT_REQUESTS = 2;
    public static final int UPDATE_CONTACT_LIST = 3;
    /**
     * The two chat codes are fixed by this class's constructors, unlike document and contact
     * actions, which are read from their payloads.
     */
    public static final int REQUEST_CHAT_HISTORY = 501;
    public static final int SEND_MESSAGE = 502;
    public static final int ACTION_UPDATE = 1001;

    /**
     * Drawn fresh in every constructor that takes credentials and in createUpdateNotification;
     * getHashString exposes it.
     */
    private String hashString;
    /**
     * isUpdateNotification and updateCode are set only by createUpdateNotification, so every other
     * task keeps false and 0.
     */
    private boolean isUpdateNotification;
    private int updateCode;
    /**
     * isProcessed and onError only ever change from false to true, through markAsProcessed and
     * setErrorMessage; nothing here clears them.
     */
    private boolean isProcessed;
    private boolean onError;
    private String errorMessage;
    /**
     * Stays 0 for update notifications, because the private constructor never assigns it.
     */
    private int action;
    private UserCredentials credentials;
    /**
     * Each constructor fills only its own payload fields and leaves the rest null. The
     * chat-history constructor sets contact, numChatElements and chatHistory together.
     */
    private DocumentRequest documentRequest;
    private ContactList contacts;
    private Contact contact;
    private UserAccountList accounts;
    private UserAccount account;
    private int numChatElements;
    private LinkedList<SingleChatMessage> chatHistory;
    private SingleChatMessage message;

    /**
     * Used only by createUpdateNotification, which assigns the fields itself.
     */
    private SingleNetworkTask() {

    }

    SingleNetworkTask(UserCredentials prCredentials) {
        hashString = Input.generateRandomString(20);
        credentials = prCredentials;
        action = UPDATE_DOCUMENTS;
    }

    SingleNetworkTask(UserCredentials prCredentials, DocumentRequest prRequest) {
        hashString = Input.generateRandomString(20);
        credentials = prCredentials;
        documentRequest = prRequest;
        // The action comes from the request instead of a fixed constant, unlike the contact-list,
        // account and account-list constructors.
        action = prRequest.getAction();
    }

    SingleNetworkTask(UserCredentials prCredentials, ContactList prContacts) {
        hashString = Input.generateRandomString(20);
        credentials = prCredentials;
        contacts = prContacts;
        action = ContactList.GET_CONTACTS;
    }

    SingleNetworkTask(UserCredentials prCredentials, Contact prContact) {
        hashString = Input.generateRandomString(20);
        credentials = prCredentials;
        contact = prContact;
        // A Contact together with a count selects the chat-history constructor below, which sets
        // REQUEST_CHAT_HISTORY instead.
        action = prContact.getAction();
    }

    SingleNetworkTask(UserCredentials prCredentials, UserAccount prAccount) {
        hashString = Input.generateRandomString(20);
        credentials = prCredentials;
        account = prAccount;
        action = UserAccount.GET_ACCOUNT_INFORMATION;
    }

    SingleNetworkTask(UserCredentials prCredentials, UserAccountList prAccounts) {
        hashString = Input.generateRandomString(20);
        credentials = prCredentials;
        accounts = prAccounts;
        action = UserAccountList.GET_CONTACT_REQUESTS;
    }

    SingleNetworkTask(UserCredentials prCredentials, Contact prContact, int prNumElements) {
        hashString = Input.generateRandomString(20);
        credentials = prCredentials;
        contact = prContact;
        numChatElements = prNumElements;
        // The history list is created only here, so addChatMessageToHistory and getChatHistory
        // have effect only on tasks built by this constructor.
        chatHistory = new LinkedList<>();
        action = REQUEST_CHAT_HISTORY;
    }

    SingleNetworkTask(UserCredentials prCredentials, SingleChatMessage prMessage) {
        hashString = Input.generateRandomString(20);
        credentials = prCredentials;
        message = prMessage;
        action = SEND_MESSAGE;
    }

    public static SingleNetworkTask createUpdateNotification(int code) {
        SingleNetworkTask newTask = new SingleNetworkTask();
        // Gives the notice credentials with the login "server", so getLogin and getPassword read
        // an object instead of a null field.
        newTask.credentials = new UserCredentials("server", "");
        newTask.hashString = Input.generateRandomString(20);
        newTask.isUpdateNotification = true;
        newTask.updateCode = code;
        return newTask;
    }

    public boolean isUpdateNotification() {
        return isUpdateNotification;
    }

    public int getUpdateCode() {
        return updateCode;
    }

    public int getAction() {
        return action;
    }

    public boolean onError() {
        return onError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getHashString() {
        return hashString;
    }

    public void markAsProcessed() {
        isProcessed = true;
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    /**
     * Returns this so that a handler can flag the error and pass the task on in one expression, as
     * in return task.setErrorMessage(text).
     */
    public SingleNetworkTask setErrorMessage(String userError) {
        onError = true;
        errorMessage = userError;
        return this;
    }

    public UserCredentials getCredentials() {
        return credentials;
    }

    public String getLogin() {
        return credentials.getLogin();
    }

    public String getPassword() {
        return credentials.getPassword();
    }

    /**
     * For example, a task built from a SingleChatMessage answers getDocumentName with an empty
     * string and getAttachedDocumentName from the message. Array getters return null in the same
     * situation, so callers must check for it.
     */
    public String getDocumentName() {
        if (documentRequest != null) {
            return documentRequest.getDocumentName();
        }
        return "";
    }

    public String getAttachedDocumentName() {
        if (message != null) {
            return message.getDocumentName();
        }
        return "";
    }

    /**
     * Setters for a payload the task lacks do nothing, so folder content written into a task built
     * without a DocumentRequest is silently dropped.
     */
    public void setServerFolderContent(String[] prContent) {
        if (documentRequest != null) {
            documentRequest.setServerFolderContent(prContent);
        }
    }

    public String[] getServerFolderContent() {
        if (documentRequest != null) {
            return documentRequest.getServerFolderContent();
        }
        return null;
    }

    public void setDocumentContent(String[] prContent) {
        if (documentRequest != null) {
            documentRequest.setDocumentContent(prContent);
        }
    }

    public String[] getDocumentContent() {
        if (documentRequest != null) {
            return documentRequest.getDocumentContent();
        }
        return null;
    }

    public String getMessageText() {
        if (message != null) {
            return message.getMessage();
        }
        return "";
    }

    public String[] getAttachedDocumentContent() {
        if (message != null) {
            return message.getDocumentContent();
        }
        return null;
    }

    public String getTargetUser() {
        if (message != null) {
            return message.getTargetUser();
        }
        return "";
    }

    public void addContact(Contact prContact) {
        if (contacts != null) {
            contacts.addContact(prContact);
        }
    }

    public String[] getContacts() {
        if (contacts != null) {
            return contacts.getContacts();
        }
        return null;
    }

    public String getContactLogin() {
        if (contact != null) {
            return contact.getContactLogin();
        }
        return "";
    }


    public String getAccountLogin() {
        if (account != null) {
            return account.getUserName();
        }
        return "";
    }

    public String getAccountCity() {
        if (account != null) {
            return account.getCity();
        }
        return "";
    }

    public String getAccountOrganization() {
        if (account != null) {
            return account.getOrganization();
        }
        return "";
    }

    /**
     * Writes city and organization into the account given at construction. Without one, the call
     * is ignored and the account getters keep returning an empty string.
     */
    public void addAccountInformation(String prCity, String prOrganization) {
        if (account != null) {
            account.addInformation(prCity, prOrganization);
        }
    }

    /**
     * Stays 0 unless the chat-history constructor set it. Nothing here limits chatHistory to this
     * count.
     */
    public int getNumChatElements() {
        return numChatElements;
    }

    public void addChatMessageToHistory(SingleChatMessage chatMessage) {
        if (chatHistory != null) {
            chatHistory.add(chatMessage);
        }
    }

    public SingleChatMessage[] getChatHistory() {
        if (chatHistory != null) {
            // Copies the history into a new array in the order the messages were added, so later
            // additions do not appear in an array already returned.
            return chatHistory.toArray(new SingleChatMessage[chatHistory.size()]);
        }
        return null;
    }

    public LinkedList<UserAccount> getNewContactRequests() {
        // Returns the account list's own LinkedList rather than a copy, so changes the caller
        // makes show up in the task.
        return accounts != null ? accounts.getAccounts() : null;
    }

    public void addNewContactRequest(UserAccount prAccount) {
        if (accounts != null) {
            accounts.addNewAccount(prAccount);
        }
    }
}
