package com.jalrero.dysolve.stubs;

import com.jalrero.dysolve.core.billing.SingleValidationTask;
import com.jalrero.dysolve.core.inet.Contact;
import com.jalrero.dysolve.core.inet.ContactList;
import com.jalrero.dysolve.core.inet.DocumentRequest;
import com.jalrero.dysolve.core.inet.GenericServerData;
import com.jalrero.dysolve.core.inet.SingleChatMessage;
import com.jalrero.dysolve.core.inet.SingleNetworkTask;
import com.jalrero.dysolve.core.inet.UserAccount;
import com.jalrero.dysolve.core.inet.UserAccountList;
import com.jalrero.dysolve.core.inet.UserCredentials;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A STAND-IN for the two DYsolve servers, which are outside this project: the document/chat
 * server and the purchase validation server. It is for development and tests only, and is not
 * the real service.
 * <p>
 * It speaks the client's protocol as NetworkService and BillingService use it: Java serialization
 * of the project's own core/inet and core/billing classes, each side opening its output stream
 * first. It listens on the loopback address only and keeps everything in memory: the accounts
 * given at start, each user's documents, contacts, pending contact requests and chat messages.
 * <ul>
 * <li>Document port (47047 by default): one connection per client, kept open. Every
 * SingleNetworkTask read is answered with that same task, its result filled in or
 * setErrorMessage set. A logged-in user also receives
 * SingleNetworkTask.createUpdateNotification(code) on their newest connection: 1 a chat message
 * came, 2 a contact request came, 3 their contact list changed.</li>
 * <li>Billing port (47048 by default): one SingleValidationTask per connection, answered with
 * setErrorMessage. A stand-in for a licence server always refuses: no purchase goes through.</li>
 * </ul>
 * Start: {@code java ... com.jalrero.dysolve.stubs.StandInServer login:password:city:organisation ...}
 * with optional {@code --document-port=N} and {@code --billing-port=N}. In a test: construct it
 * (the ports are listening when the constructor returns) and close() it.
 */
public class StandInServer implements AutoCloseable {

    static final String REFUSAL = "Purchase was not validated: this stand-in validation server "
            + "refuses every purchase.";

    private static final String NOT_AUTHORIZED = "you have not been authorized!";

    /** Only the client's own classes, Strings and LinkedLists are read from a connection. */
    private static final ObjectInputFilter DOCUMENT_FILTER = ObjectInputFilter.Config.createFilter(
            "com.jalrero.dysolve.core.inet.*;java.lang.String;java.util.LinkedList;"
            + "maxdepth=20;maxarray=1000000;!*");
    private static final ObjectInputFilter BILLING_FILTER = ObjectInputFilter.Config.createFilter(
            "com.jalrero.dysolve.core.billing.*;java.lang.String;maxdepth=5;!*");

    /** One registered user and all the server keeps for them. */
    private static class Account {
        final String password;
        final String city;
        final String organization;
        final Map<String, String[]> documents = new TreeMap<>();
        final Set<String> contacts = new LinkedHashSet<>();
        /** Logins of users who asked this user to become a contact, oldest first. */
        final Set<String> requests = new LinkedHashSet<>();

        Account(String password, String city, String organization) {
            this.password = password;
            this.city = city;
            this.organization = organization;
        }
    }

    /** One document connection; user stays null until a login with a password succeeds. */
    private static class Session {
        final ObjectOutputStream out;
        volatile String user;

        Session(ObjectOutputStream out) {
            this.out = out;
        }

        /** reset() after each object, so every reply is written whole, never as back-references. */
        synchronized void send(Object object) throws IOException {
            out.writeObject(object);
            out.reset();
            out.flush();
        }
    }

    // All of these are guarded by this object's monitor.
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> online = new HashMap<>();
    private final List<SingleChatMessage> chat = new ArrayList<>();

    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ServerSocket documentServer;
    private final ServerSocket billingServer;
    private final List<Thread> acceptors = new ArrayList<>();

    /** Starts on the ports the client uses, GenericServerData's. */
    public StandInServer(String... accountSpecs) throws IOException {
        this(GenericServerData.DYSOLVE_DOCUMENT_SERVER_PORT,
                GenericServerData.DYSOLVE_BILLING_SERVER_PORT, accountSpecs);
    }

    /**
     * Binds both ports on the loopback address and starts serving on daemon threads.
     *
     * @param accountSpecs accounts as "login:password:city:organisation"; login and password
     *                     must not be empty, the organisation may contain ':'.
     */
    public StandInServer(int documentPort, int billingPort, String... accountSpecs)
            throws IOException {
        for (String spec : accountSpecs) {
            String[] f = spec.split(":", 4);
            if (f.length != 4 || f[0].isEmpty() || f[1].isEmpty()) {
                throw new IllegalArgumentException(
                        "account must be login:password:city:organisation, got " + spec);
            }
            accounts.put(f[0], new Account(f[1], f[2], f[3]));
        }
        documentServer = bind(documentPort);
        try {
            billingServer = bind(billingPort);
        } catch (IOException e) {
            documentServer.close();
            throw e;
        }
        accept(documentServer, false);
        accept(billingServer, true);
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    private void accept(final ServerSocket server, final boolean billing) {
        acceptors.add(daemon(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    sockets.add(socket);
                    daemon(() -> {
                        if (billing) {
                            serveBilling(socket);
                        } else {
                            serveDocuments(socket);
                        }
                    });
                } catch (IOException e) {
                    // closed by close(), or a failed accept
                }
            }
        }));
    }

    private static Thread daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Closes both ports and every open connection. It returns once the ports no longer accept:
     * a port whose accept is blocked is only released when that accepting thread wakes up.
     */
    @Override
    public void close() {
        quietClose(documentServer);
        quietClose(billingServer);
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        for (Socket socket : sockets) {
            quietClose(socket);
        }
    }

    private static void quietClose(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // nothing more to do
        }
    }

    private void serveBilling(Socket socket) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            in.setObjectInputFilter(BILLING_FILTER);
            Object object = in.readObject();
            if (object instanceof SingleValidationTask) {
                out.writeObject(((SingleValidationTask) object).setErrorMessage(REFUSAL));
                out.flush();
            }
        } catch (IOException | ClassNotFoundException e) {
            // the client went away or sent something else
        } finally {
            quietClose(socket);
            sockets.remove(socket);
        }
    }

    private void serveDocuments(Socket socket) {
        Session session = null;
        try {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            // isServerAvailable connects and closes at once; that ends here with an EOFException.
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            in.setObjectInputFilter(DOCUMENT_FILTER);
            session = new Session(out);
            while (true) {
                Object object = in.readObject();
                if (object instanceof SingleNetworkTask) {
                    SingleNetworkTask task = (SingleNetworkTask) object;
                    try {
                        task = handle(session, task);
                    } catch (RuntimeException e) {
                        task.setErrorMessage("the request could not be handled: " + e);
                    }
                    session.send(task);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // the client closed the connection or sent something unreadable
        } finally {
            if (session != null) {
                synchronized (this) {
                    online.remove(session.user, session);
                }
            }
            quietClose(socket);
            sockets.remove(socket);
        }
    }

    /** Tells a logged-in user that something reached them; does nothing if they are offline. */
    private void notifyUser(String login, int code) {
        Session session = online.get(login);
        if (session != null) {
            try {
                session.send(SingleNetworkTask.createUpdateNotification(code));
            } catch (IOException e) {
                // that connection is going away; its own thread cleans up
            }
        }
    }

    private synchronized SingleNetworkTask handle(Session session, SingleNetworkTask task) {
        UserCredentials credentials = task.getCredentials();
        String login = credentials == null ? null : credentials.getLogin();
        if (login == null) {
            return task.setErrorMessage("no login given!");
        }
        if (task.getAction() == SingleNetworkTask.UPDATE_DOCUMENTS) {
            return login(session, task, login);
        }
        if (!login.equals(session.user)) {
            return task.setErrorMessage(NOT_AUTHORIZED);
        }
        Account me = accounts.get(login);

        switch (task.getAction()) {
            case DocumentRequest.GET_SERVER_FOLDER_CONTENT:
                task.setServerFolderContent(me.documents.keySet().toArray(new String[0]));
                return task;
            case DocumentRequest.GET_DOCUMENT: {
                String[] document = me.documents.get(task.getDocumentName());
                if (document == null) {
                    return task.setErrorMessage("document " + task.getDocumentName()
                            + " was not found on server!");
                }
                task.setDocumentContent(document);
                return task;
            }
            case DocumentRequest.ADD_DOCUMENT: {
                String[] document = task.getDocumentContent();
                if (task.getDocumentName() == null || task.getDocumentName().isEmpty()
                        || document == null) {
                    return task.setErrorMessage("a document needs a name and a content!");
                }
                me.documents.put(task.getDocumentName(), document);
                return task;
            }
            case DocumentRequest.DEL_DOCUMENT:
                if (me.documents.remove(task.getDocumentName()) == null) {
                    return task.setErrorMessage("document " + task.getDocumentName()
                            + " was not found on server!");
                }
                return task;
            case Contact.REQUEST_CONTACT:
            case Contact.CONFIRM_CONTACT:
            case Contact.IGNORE_CONTACT:
                return answerContact(task, login, me);
            case ContactList.GET_CONTACTS:
                for (String contact : me.contacts) {
                    task.addContact(new Contact(contact));
                }
                return task;
            case UserAccount.GET_ACCOUNT_INFORMATION: {
                Account account = accounts.get(task.getAccountLogin());
                if (account == null) {
                    return task.setErrorMessage(noSuchUser(task.getAccountLogin()));
                }
                task.addAccountInformation(account.city, account.organization);
                return task;
            }
            case SingleNetworkTask.REQUEST_CHAT_HISTORY:
                return chatHistory(task, login);
            case SingleNetworkTask.SEND_MESSAGE:
                return sendMessage(task, login, me);
            case UserAccountList.GET_CONTACT_REQUESTS:
                for (String requester : me.requests) {
                    Account account = accounts.get(requester);
                    UserAccount userAccount = new UserAccount(new UserCredentials(requester, ""));
                    userAccount.addInformation(account.city, account.organization);
                    task.addNewContactRequest(userAccount);
                }
                return task;
            default:
                return task.setErrorMessage("unknown request " + task.getAction() + "!");
        }
    }

    private static String noSuchUser(String login) {
        return "user " + login + " does not exist!";
    }

    /**
     * An empty password only checks that the login exists and logs nobody in. A right password
     * logs this connection in; the user's newest connection is the one that gets notifications.
     */
    private SingleNetworkTask login(Session session, SingleNetworkTask task, String login) {
        Account account = accounts.get(login);
        String password = task.getPassword();
        if (password == null || password.isEmpty()) {
            return account == null ? task.setErrorMessage(noSuchUser(login)) : task;
        }
        if (account == null || !account.password.equals(password)) {
            return task.setErrorMessage("wrong login or password!");
        }
        if (session.user != null) {
            online.remove(session.user, session);
        }
        session.user = login;
        online.put(login, session);
        return task;
    }

    private SingleNetworkTask answerContact(SingleNetworkTask task, String login, Account me) {
        String other = task.getContactLogin();
        Account them = accounts.get(other);
        if (them == null) {
            return task.setErrorMessage(noSuchUser(other));
        }
        if (task.getAction() == Contact.REQUEST_CONTACT) {
            if (other.equals(login)) {
                return task.setErrorMessage("you can't add yourself to your contacts!");
            }
            if (me.contacts.contains(other)) {
                return task.setErrorMessage(other + " is already in your contact list!");
            }
            if (!me.requests.contains(other)) {
                them.requests.add(login);
                notifyUser(other, SingleNetworkTask.UPDATE_CONTACT_REQUESTS);
                return task;
            }
            // They had already asked us: asking back confirms, as below.
        } else if (!me.requests.contains(other)) {
            return task.setErrorMessage(other + " has not asked to become your contact!");
        }
        me.requests.remove(other);
        if (task.getAction() != Contact.IGNORE_CONTACT) {
            me.contacts.add(other);
            them.contacts.add(login);
            notifyUser(other, SingleNetworkTask.UPDATE_CONTACT_LIST);
        }
        return task;
    }

    /** The last getNumChatElements() messages between the two users, oldest first. */
    private SingleNetworkTask chatHistory(SingleNetworkTask task, String login) {
        String other = task.getContactLogin();
        if (!accounts.containsKey(other)) {
            return task.setErrorMessage(noSuchUser(other));
        }
        List<SingleChatMessage> between = new ArrayList<>();
        for (SingleChatMessage message : chat) {
            if ((message.getAuthor().equals(login) && message.getTargetUser().equals(other))
                    || (message.getAuthor().equals(other) && message.getTargetUser().equals(login))) {
                between.add(message);
            }
        }
        int wanted = task.getNumChatElements();
        int from = wanted > 0 ? Math.max(0, between.size() - wanted) : 0;
        for (SingleChatMessage message : between.subList(from, between.size())) {
            task.addChatMessageToHistory(message);
        }
        return task;
    }

    private SingleNetworkTask sendMessage(SingleNetworkTask task, String login, Account me) {
        String target = task.getTargetUser();
        if (!accounts.containsKey(target)) {
            return task.setErrorMessage(noSuchUser(target));
        }
        if (!me.contacts.contains(target)) {
            return task.setErrorMessage(target + " is not in your contact list!");
        }
        String[] document = task.getAttachedDocumentContent();
        if (task.getMessageText().isEmpty() && document == null) {
            return task.setErrorMessage("the message is empty!");
        }
        // Stored afresh under the sender's login, so the author is the logged-in user.
        chat.add(new SingleChatMessage(new UserCredentials(login, ""), target,
                task.getMessageText(), task.getAttachedDocumentName(), document));
        notifyUser(target, SingleNetworkTask.UPDATE_DOCUMENTS);
        return task;
    }

    /**
     * Runs until the process is stopped. Arguments: accounts as login:password:city:organisation,
     * and optionally --document-port=N and --billing-port=N.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        int documentPort = GenericServerData.DYSOLVE_DOCUMENT_SERVER_PORT;
        int billingPort = GenericServerData.DYSOLVE_BILLING_SERVER_PORT;
        List<String> accountSpecs = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--document-port=")) {
                documentPort = Integer.parseInt(arg.substring("--document-port=".length()));
            } else if (arg.startsWith("--billing-port=")) {
                billingPort = Integer.parseInt(arg.substring("--billing-port=".length()));
            } else {
                accountSpecs.add(arg);
            }
        }
        if (accountSpecs.isEmpty()) {
            System.err.println("usage: StandInServer login:password:city:organisation ... "
                    + "[--document-port=N] [--billing-port=N]");
            System.exit(2);
        }
        new StandInServer(documentPort, billingPort, accountSpecs.toArray(new String[0]));
        System.out.println("DYsolve STAND-IN server on " + InetAddress.getLoopbackAddress()
                .getHostAddress() + ": documents/chat port " + documentPort + ", validation port "
                + billingPort + " (refuses every purchase), " + accountSpecs.size()
                + " account(s). Stop it with Ctrl-C.");
        Object forever = new Object();
        synchronized (forever) {
            while (true) {
                forever.wait();
            }
        }
    }
}
