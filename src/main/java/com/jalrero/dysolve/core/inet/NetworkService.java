/*
 * Client side of one object-stream connection to the document server, kept in a single static
 * instance. startService opens the socket and starts a daemon reader thread. Each public request
 * wraps its payload in a SingleNetworkTask, and executeTask writes it, then polls taskPool until
 * the reader has put a processed reply with the same hash in its place. Replies that match no
 * pending request go to messagePool, which checkForNewServerMessages drains. The onSend and
 * onReceive flags, changed under the instance monitor, keep a write and a pool update from
 * overlapping.
 */
package com.jalrero.dysolve.core.inet;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.LinkedList;

public class NetworkService {

    private static final String SERVER_NOT_AVAILABLE = "DYsolve server is not available!";

    /**
     * The live instance, or null when stopped or when a start failed; static methods read it from
     * several threads without locking.
     */
    private static volatile NetworkService networkService;
    /**
     * True only while startService runs. isRunning reports false during that time, and the reader
     * thread does not read until it clears.
     */
    private static volatile boolean serviceStarting;

    private Socket connection;
    private ObjectInputStream inputStream;
    private ObjectOutputStream outputStream;

    /**
     * Requests that were sent and are waiting. A reply replaces its request here, marked
     * processed, until executeTask removes it.
     */
    private LinkedList<SingleNetworkTask> taskPool;
    /**
     * Server replies whose hash matched no pending request.
     */
    private LinkedList<SingleNetworkTask> messagePool;

    /**
     * Each flag is set and cleared inside a synchronized method, and waiters loop on both with
     * wait(), so a send and a pool update never run at once.
     */
    private volatile boolean onSend;
    private volatile boolean onReceive;

    /**
     * Set only by authorize, after the server has accepted the credentials.
     */
    private boolean isAuthorized;

    private String userLogin;
    private String userPassword;

    private NetworkService () {
        taskPool = new LinkedList <> ();
        messagePool = new LinkedList<>();

        userLogin = "";
        userPassword = "";
    }

    /**
     * The output stream is created before the input stream because the ObjectInputStream
     * constructor blocks until it reads the peer's stream header. Creating the input stream first
     * on both ends would stall.
     */
    private boolean initConnection() {
        boolean connected = false;
        try {
            connection = new Socket(GenericServerData.DYSOLVE_SERVER_IP_ADDRESS,
                    GenericServerData.DYSOLVE_DOCUMENT_SERVER_PORT);
            outputStream = new ObjectOutputStream(connection.getOutputStream());
            // Each class named in the incoming stream must pass isAcceptedClass before it is
            // resolved. A rejected class throws InvalidClassException, which is an IOException, so
            // the reader treats it as a broken stream and closes the connection.
            inputStream = new ObjectInputStream(connection.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!isAcceptedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "class is not accepted");
                    }
                    return super.resolveClass(desc);
                }
            };

            // The handler starts itself in its constructor, so reading begins here. It still waits
            // until startService clears serviceStarting.
            new IncomingMessageHandler();

            connected = true;
        } catch (IOException ioex) {
            // connection failed; a socket already opened is closed again
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException closeEx) {
                }
            }
        }

        return connected;
    }

    /**
     * Strips the array brackets first. For example, "[[Ljava.lang.String;" loses both brackets and
     * then the L and ; to give java.lang.String, which passes. A one-letter remainder such as "[I"
     * is a primitive array and is accepted at once.
     */
    private static boolean isAcceptedClass(String className) {
        String name = className;
        boolean isArray = false;
        while (name.startsWith("[")) {
            name = name.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (name.length() == 1) {
                return true;
            }
            if (name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            }
        }
        String ownClass = NetworkService.class.getName();
        // The trailing dot is kept ("com.jalrero.dysolve.core.inet."), so a package that
        // merely starts with the same characters does not match.
        String ownPackage = ownClass.substring(0, ownClass.lastIndexOf('.') + 1);
        return name.startsWith(ownPackage)
                || name.startsWith("java.lang.")
                || name.startsWith("java.util.");
    }

    /**
     * Runs on its own thread for each reply. It waits until no send or other update is under way,
     * then looks in taskPool for a request with the same hash. If one is found, the reply takes
     * its place, marked processed; otherwise the reply is kept as a server message.
     */
    private synchronized void receiveTask(SingleNetworkTask task) {

        while (onSend || onReceive) {
            try {
                wait ();
            } catch (InterruptedException iex) {
            }
        }

        onReceive = true;

        String taskHash = task.getHashString();
        boolean taskFound = false;
        int index = 0;
        for (SingleNetworkTask t : taskPool) {
            if (t.getHashString().equals(taskHash)) {
                taskFound = true;
                break;
            }
            index++;
        }

        if (taskFound) {
            // The request is removed by index and the reply appended. executeTask matches by hash,
            // so from now on it finds the processed reply instead of its own request.
            taskPool.remove(index);
            task.markAsProcessed();
            taskPool.add(task);
        } else {
            messagePool.add(task);
        }

        onReceive = false;
        // Wakes the senders and receivers that are blocked in their wait loops.
        notifyAll();
    }

    /**
     * Returns the update code of the newest waiting server message and drops that message. Returns
     * -1 when the service is not running, not authorized, or has no message waiting.
     */
    public static int checkForNewServerMessages () {
        return isRunning() && isAuthorized() ? networkService.checkServerMessagePool() : -1;
    }

    private int checkServerMessagePool () {
        int code = -1;
        if (!messagePool.isEmpty()) {
            // Takes the last-added message, so each call reports only the newest one; older
            // messages stay for later calls.
            SingleNetworkTask message = messagePool.getLast();
            code = message.getUpdateCode();

            synchronized (this) {
                messagePool.remove(message);
            }
        }

        return code;
    }

    /**
     * The task joins taskPool before it is written, so a quick reply already finds its request
     * there. If the write fails, the task is removed again and the send fails.
     */
    private synchronized void sendTask(SingleNetworkTask task) throws RuntimeException{

        while (onSend || onReceive) {
            try {
                // An interrupt during this wait aborts the send with a RuntimeException before the
                // task joins the pool.
                wait ();
            } catch (InterruptedException iex) {
                throw new RuntimeException(iex.getMessage());
            }
        }

        onSend = true;

        taskPool.add(task);

        try {
            outputStream.flush();
            outputStream.writeObject(task);
        } catch (IOException ioex) {
            taskPool.remove(task);
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        } finally {
            // The flags are cleared and waiters woken whether or not the write succeeded, so a
            // failed send does not block later requests.
            onSend = false;
            notifyAll();
        }
    }

    /**
     * Blocks with no timeout, polling every 100 ms until the pool entry with this task's hash is
     * marked processed. It then removes that entry and returns it. A closed connection fails it.
     */
    private SingleNetworkTask executeTask (SingleNetworkTask task) throws RuntimeException{

        sendTask(task);

        boolean taskProcessed = false;
        SingleNetworkTask response = null;
        while (!taskProcessed) {
            // The match is by hash only, so the entry found is either the request itself, still
            // unprocessed, or the reply that receiveTask put in its place.
            String taskHash = task.getHashString();
            synchronized (this) {
                for (SingleNetworkTask t : taskPool) {
                    if (t.getHashString().equals(taskHash)) {
                        taskProcessed = t.isProcessed();
                        response = t;
                        break;
                    }
                }
            }

            if (taskProcessed) {
                synchronized (this) {
                    taskPool.remove(response);
                }
            } else if (connection.isClosed()) {
                throw new RuntimeException(SERVER_NOT_AVAILABLE);
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException iex) {
                    throw new RuntimeException(iex.getMessage());
                }
            }

        }

        return response;
    }

    /**
     * Opens and closes a separate socket with a 1000 ms connect timeout. It does not use the
     * running service, so it can be called before startService.
     */
    public static boolean isServerAvailable() {
        int timeoutMs = 1000;
        boolean available = false;

        try {

            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(
                    GenericServerData.DYSOLVE_SERVER_IP_ADDRESS,
                    GenericServerData.DYSOLVE_DOCUMENT_SERVER_PORT
            );
            socket.connect(socketAddress, timeoutMs);
            socket.close();

            available = true;
        } catch (IOException eio) {
            // server is not available!
        }

        return available;
    }

    public static boolean isAuthorized() {
        return networkService != null && networkService.isAuthorized;
    }

    public static String getUserLogin () {
        return networkService != null ? networkService.userLogin : "";
    }

    public static String getUserPassword () {
        return networkService != null ? networkService.userPassword : "";
    }

    /**
     * False during startService, so request methods refuse a half-built instance.
     */
    public static boolean isRunning() {
        return networkService != null && !serviceStarting;
    }

    public static boolean isServiceStarting () {
        return serviceStarting;
    }

    /**
     * Throws if a service is already running. A failed connect leaves networkService null and
     * returns false instead of throwing. serviceStarting brackets the whole setup so the reader
     * thread started inside initConnection waits until the instance is complete.
     */
    public static boolean startService() throws RuntimeException {

        if (isRunning()) {
            throw new RuntimeException("network service is already running!");
        }

        serviceStarting = true;

        networkService = new NetworkService();
        boolean connected = networkService.initConnection();
        if (!connected) {
            networkService = null;
        }

        serviceStarting = false;

        return connected;
    }

    /**
     * Does nothing when not running. The instance is cleared even if a close fails, e.g. on a
     * stream left with bytes a broken connection did not take; that failure is still thrown.
     */
    public static void stopService () throws RuntimeException {

        // Closing the socket first makes the reader's blocked readObject fail, and with the
        // instance cleared its loop ends.
        if (isRunning()) {
            try {
                networkService.connection.close();
                networkService.inputStream.close();
                networkService.outputStream.close();
            } catch (IOException exc) {
                throw new RuntimeException(exc.getMessage());
            } finally {
                networkService = null;
            }
        }
    }

    /**
     * Connects, then sends the login and password. If the server rejects them or the send fails,
     * the connection is stopped and the exception rethrown. Only after success is the instance
     * marked authorized and the credentials stored. Because startService is called here,
     * authorizing while already running throws.
     */
    public static void authorize(String login, String password) throws RuntimeException {

        if (!startService()) {
            throw new RuntimeException("Connection failed!");
        }

        try {
            verifyUserAccount(login, password);
        } catch (RuntimeException exc) {
            stopService();
            throw exc;
        }

        networkService.isAuthorized = true;
        networkService.userLogin = login;
        networkService.userPassword = password;

    }

    /**
     * Runs the same account check with an empty password. It needs a running service, and any
     * rejection comes back as a RuntimeException.
     */
    public static void verifyUserExistence (String userName) throws RuntimeException {
        verifyUserAccount(userName, "");
    }

    public static void logout () throws RuntimeException{

        if (!isRunning()) {
            throw new RuntimeException("you were not authorized!");
        }

        stopService();
    }

    /**
     * Only the reply decides the outcome: an error reply becomes a RuntimeException carrying the
     * server's message; otherwise the method returns normally.
     */
    private static void verifyUserAccount (String userLogin, String userPassword) throws RuntimeException {
        UserCredentials uc = new UserCredentials(userLogin, userPassword);

        SingleNetworkTask task = new SingleNetworkTask(uc);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            throw new RuntimeException(response.getErrorMessage());
        }
    }

    /**
     * The request methods from here on share the same steps. Each checks that the service is
     * running and authorized, wraps the stored login with an empty password and a payload in a
     * task, waits for the reply, and turns an error reply into a RuntimeException.
     */
    public static String[] getServerFolderContent() throws RuntimeException {
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        // Requests carry only the login; the password is sent only when authorize calls
        // verifyUserAccount.
        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        DocumentRequest dr = DocumentRequest.createServerFolderContentRequest();


        SingleNetworkTask task = new SingleNetworkTask(uc, dr);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            throw new RuntimeException(response.getErrorMessage());
        }

        return response.getServerFolderContent();
    }

    public static String[] getDocumentFromServer(String fileName) throws RuntimeException {
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        DocumentRequest dr = DocumentRequest.createGetDocumentRequest(fileName);
        SingleNetworkTask task = new SingleNetworkTask(uc, dr);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            throw new RuntimeException(response.getErrorMessage());
        }

        return response.getDocumentContent();
    }

    public static void addDocumentToServer (String fileName, String[] documentContent) throws RuntimeException {
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        DocumentRequest dr = DocumentRequest.createAddDocumentRequest(fileName, documentContent);
        SingleNetworkTask task = new SingleNetworkTask(uc, dr);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            // The server's error text is replaced here by a fixed message.
            throw new RuntimeException("document was not saved by unknown reason");
        }
    }

    public static void removeDocumentFromServer (String fileName) throws RuntimeException{
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        DocumentRequest dr = DocumentRequest.createRemoveRequest(fileName);
        SingleNetworkTask task = new SingleNetworkTask(uc, dr);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            // Any error reply is reported as not found, whatever the server said.
            throw new RuntimeException("document was not found on server!");
        }
    }

    public static String[] getContactList () throws  RuntimeException {
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        // An empty ContactList serves as the request, and the reply carries the logins.
        ContactList cl = new ContactList();
        SingleNetworkTask task = new SingleNetworkTask(uc, cl);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            throw new RuntimeException(response.getErrorMessage());
        }

        return response.getContacts();
    }

    public static void requestNewContact (String contactLogin) throws RuntimeException {
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        // The one-argument constructor makes this a REQUEST_CONTACT operation.
        Contact c = new Contact(contactLogin);
        SingleNetworkTask task = new SingleNetworkTask(uc, c);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            throw new RuntimeException(response.getErrorMessage());
        }
    }

    public static void responseNewContact (String contactLogin, boolean isConfirmed) throws RuntimeException {
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        // A true flag sends CONFIRM_CONTACT and a false flag sends IGNORE_CONTACT.
        Contact c = new Contact(contactLogin, isConfirmed);
        SingleNetworkTask task = new SingleNetworkTask(uc, c);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            throw new RuntimeException(response.getErrorMessage());
        }
    }

    /**
     * Looks up another user's account by name. The reply's login, city and organization are copied
     * into a map under the keys "login", "city" and "organization".
     */
    public static HashMap<String, String> getAccountInformation(String userName) throws RuntimeException {
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        UserCredentials acc = new UserCredentials(userName, "");
        UserAccount ua = new UserAccount(acc);
        SingleNetworkTask task = new SingleNetworkTask(uc, ua);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            throw new RuntimeException(response.getErrorMessage());
        }

        HashMap<String, String> accountMap = new HashMap<>();
        accountMap.put("login", response.getAccountLogin());
        accountMap.put("city", response.getAccountCity());
        accountMap.put("organization", response.getAccountOrganization());

        return accountMap;
    }

    public static LinkedList<HashMap<String, String>> getNewContactRequests () throws RuntimeException {
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        // An empty UserAccountList is the request. Each account in the reply becomes one map with
        // the same three keys as in getAccountInformation; an empty reply list gives an empty
        // result.
        UserAccountList ual = new UserAccountList();
        SingleNetworkTask task = new SingleNetworkTask(uc, ual);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            throw new RuntimeException(response.getErrorMessage());
        }

        LinkedList<HashMap<String, String>> accountList = new LinkedList<>();
        LinkedList<UserAccount> aL = response.getNewContactRequests();
        for (UserAccount a : aL) {
            HashMap<String, String> accountMap = new HashMap<>();
            accountMap.put("login", a.getUserName());
            accountMap.put("city", a.getCity());
            accountMap.put("organization", a.getOrganization());

            accountList.add(accountMap);
        }

        return accountList;
    }

    public static void sendMessageToUser(String targetUser, String message, String fileName,
                                         String[] document) throws RuntimeException {
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        // The author is the stored login. fileName and document are passed through as given, and a
        // null fileName reads back as empty text from SingleChatMessage.
        SingleChatMessage msg = new SingleChatMessage(uc, targetUser, message, fileName, document);
        SingleNetworkTask task = new SingleNetworkTask(uc, msg);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            throw new RuntimeException(response.getErrorMessage());
        }
    }

    public static SingleChatMessage[] getChatHistory (String userName, int numMessages) {
        if (!isRunning()) {
            throw new RuntimeException(SERVER_NOT_AVAILABLE);
        }
        if (!isAuthorized()) {
            throw new RuntimeException("you have not been authorized!");
        }

        UserCredentials uc = new UserCredentials(networkService.userLogin, "");
        // Sends a Contact for userName, which carries REQUEST_CONTACT, together with numMessages,
        // and returns the history array from the reply.
        Contact contact = new Contact(userName);
        SingleNetworkTask task = new SingleNetworkTask(uc, contact, numMessages);

        SingleNetworkTask response = networkService.executeTask(task);

        if (response.onError()) {
            throw new RuntimeException(response.getErrorMessage());
        }

        return response.getChatHistory();
    }

    /**
     * Reads objects from the connection and hands each SingleNetworkTask to receiveTask on a new
     * thread, so a reply waiting for the pool lock does not hold up the next read. Objects of
     * other types are dropped.
     */
    private class IncomingMessageHandler extends Thread {

        IncomingMessageHandler() {
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            while (true) {
                // Waits in 10 ms steps while startService is still running, so reading never
                // begins before the instance is published.
                if (!serviceStarting) {
                    while (isRunning()) {
                        try {
                            Object taskObject = inputStream.readObject();
                            if (taskObject instanceof SingleNetworkTask) {
                                final SingleNetworkTask task = (SingleNetworkTask) taskObject;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        receiveTask(task);
                                    }
                                }).start();
                            }
                        } catch (IOException ioex) {
                            // A closed or broken stream fails every read from now on: the
                            // connection is closed, which fails the requests still waiting.
                            try {
                                connection.close();
                            } catch (IOException closeEx) {
                            }
                            break;
                        }catch (ClassNotFoundException cnfex) {
                        }
                    }
                    // When the service stops or its stream breaks, this thread ends. Each new
                    // connection starts its own handler.
                    break;

                } else {
                    try {
                        sleep(10);
                    } catch (InterruptedException iex) {
                        break;
                    }
                }
            }
        }
    }
}
