/*
 * Provides three modes in one activity: saving the current input history with component locations
 * as a session document, replaying a stored session, and chatting with server contacts, with an
 * optional document attached to a message. Documents live either in the app's private files folder
 * or on the server through NetworkService, chosen by a radio group. File and network work runs on
 * short-lived worker threads that report back only by posting codes to the static ioHandler, whose
 * handleMessage applies each result to the views on the UI thread. Static fields keep contacts,
 * server listings, pending requests, server status and the unsent draft across activity instances.
 * After a login, a daemon ServerListener polls the server once per second, and
 * updateWindowComponents lays the screen out by hiding every block and then showing those for the
 * current actionMode.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.inet.NetworkService;
import com.jalrero.dysolve.core.inet.SingleChatMessage;
import com.jalrero.dysolve.widgets.MultiTouchSpinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The panel that provides possibility to write and execute input sessions.
 * A session is a previously saved user input history. It has the same
 * format as the history saving mechanism.
 *
 */
@SuppressWarnings("unused")
public class IODialogPanel extends Activity  implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	
	// Communication messages and keys
	private static final int HANDLER_TOAST = 1;
	/**
	 * Each HANDLER_ value, together with HANDLER_TOAST above, is a Message.what code that worker
	 * threads post through ioHandler. IOTaskHandler.handleMessage switches on it, and depending on
	 * the code the payload travels in obj (toast text, string array, request list, chat history or
	 * file name) or in arg1 (the confirm flag).
	 */
	private static final int HANDLER_UPDATE_WINDOW_COMPONENTS = 2;
	private static final int HANDLER_SET_PARAMS = 3;
	private static final int HANDLER_PROGRESS_BAR_ACTIVATE = 4;
	private static final int HANDLER_PROGRESS_BAR_DEACTIVATE = 5;
	private static final int HANDLER_UPDATE_SERVER_FOLDER_CONTENT = 6;
	private static final int HANDLER_UPDATE_AUTHORIZATION_BLOCK = 7;
	private static final int HANDLER_UPDATE_DUPLICATE_OPTION = 8;
	private static final int HANDLER_UPDATE_CONTACT_LIST = 9;
	private static final int HANDLER_SETUP_USER_ACCOUNT_PANEL = 10;
	private static final int HANDLER_SHOW_INVALID_ACCOUNT_ERROR = 11;
    private static final int HANDLER_SHOW_NEW_CONTACT_REQUEST_MESSAGE = 12;
    private static final int HANDLER_UPDATE_PENDING_CONTACT_LIST = 13;
    private static final int HANDLER_FINALIZE_PENDING_CONTACT_RESPONSE = 14;
    private static final int HANDLER_UPDATE_CHAT_HISTORY = 15;
    private static final int HANDLER_UPDATE_CHAT_HISTORY_ITEMS = 16;
    private static final int HANDLER_ATTACH_DOCUMENT = 17;
    private static final int HANDLER_RESTORE_AUTHORIZATION = 18;

    // Menu constants
    private static final int MODE_SELECT = -1;
	/**
	 * The MODE_ values are read from the launching intent under ACTION_MODE_KEY in onCreate. When
	 * the extra is absent, the private MODE_SELECT default applies and only the mode-selection
	 * block is shown, where one of the three mode buttons sets actionMode.
	 */
	public static final int MODE_PLAY_SESSION = 1;
	public static final int MODE_WRITE_SESSION = 2;
    public static final int MODE_SEND_SESSION = 3;
    public static final String ACTION_MODE_KEY = "action_mode_key";

    /**
     * These are the states drawn by showContactSearchingBlock. REQUEST shows the search field,
     * IN_PROGRESS shows a label while the lookup thread runs, NOT_FOUND toasts and falls back to
     * REQUEST, FOUND offers a contact request, APPROVE offers confirm or ignore for a pending
     * request, and NONE marks the block as closed.
     */
    private static final int CONTACT_SEARCHING_STATUS_NONE = -1;
    private static final int CONTACT_SEARCHING_STATUS_REQUEST = 1;
    private static final int CONTACT_SEARCHING_STATUS_IN_PROGRESS = 2;
    private static final int CONTACT_SEARCHING_STATUS_NOT_FOUND = 3;
    private static final int CONTACT_SEARCHING_STATUS_FOUND = 4;
    private static final int CONTACT_SEARCHING_STATUS_APPROVE = 5;

	// General resources
    private int actionMode;
    /**
     * When true, chat mode shows contacts and history and the action button sends a message. When
     * false, the attach picker is shown and the same button attaches a document instead; onClick
     * branches on this flag.
     */
    private boolean historyReadingMode;
	private File applicationFolder;
    /**
     * Holds the attached document's lines from attachDocument until sendMessage passes them to the
     * server. The value is written on a worker thread and cleared after a successful send or by
     * the remove button; null means nothing is attached.
     */
    private String[] documentInProgress;
	/**
	 * Static and replaced on every onCreate, so a worker started by an earlier instance posts to
	 * the newest handler. ServerListener also uses it directly.
	 */
	private static Handler ioHandler;
    /**
     * Set to the thread that feeds lines into DataBase and cleared by that thread when it ends. It
     * is volatile because the UI thread reads it in isSessionReadingTaskRunning to refuse a second
     * run.
     */
    private static volatile Thread sessionReadingTask;
    /**
     * Unsent chat text. It is parked here while the input field holds a file name in attach mode,
     * and because it is static it survives onDestroy so the next chat screen can refill the field.
     * The static block starts it empty.
     */
    private static String messageRecovery;

    /* Server status constants */
    private static final int SERVER_STATE_CONNECTING = 1;
    private static final int SERVER_STATE_AVAILABLE = 2;
    private static final int SERVER_STATE_NOT_AVAILABLE = 3;
    /**
     * Shown as the only folder-list entry when server content is unknown or the user has logged
     * out. onItemClick refuses to copy this entry into the file-name field.
     */
    private static final String SERVER_CONTENT_NOT_AVAILABLE = "server content is not available!";

    /* Preference shared blocks and settings */
    private static final String DYSOLVE_NETWORK_SETTINGS = "dysolve_network_settings";
    private static final String DYSOLVE_NETWORK_IS_AUTHORIZED = "dysolve_network_is_authorized";
    private static final String DYSOLVE_NETWORK_LOGIN = "dysolve_network_login";
    private static final String DYSOLVE_NETWORK_PASSWORD = "dysolve_network_password";

    /* Variables that are required to intercept device state changes and to perform
    an objects recovery procedure. */
    private static volatile int serverStatus;

    /**
     * The LinkedHashMap keeps insertion order, so the count spinner lists its labels in the order
     * given in the static block. The selected label is mapped back to the message count passed to
     * getChatHistory.
     */
    private static final LinkedHashMap<String, Integer> numElementsToShowOptions = new LinkedHashMap<String, Integer>();
    /**
     * Last contact list received. It is set only by the HANDLER_UPDATE_CONTACT_LIST case and
     * nulled at logout, and it is reused to fill the spinner when chat mode opens without a
     * network call.
     */
    private static String[] contacts;
    /**
     * Spinner position saved by clearContactList just before it empties the list.
     * updateContactList reapplies it on the next fill.
     */
    private static int currentContactIndex;
    private static String[] serverContents;
    /**
     * Pending contact requests, each a map read by its "login", "city" and "organization" keys.
     * The pending spinner is built in list order, so a spinner position is also an index into this
     * list.
     */
    private static LinkedList<HashMap<String, String>> newContactRequests = new LinkedList<HashMap<String, String>>();

	/* User Interface */
    // Labels
    private TextView authorizationStatusLabel;
    private TextView accountDataUserNameLabel;
    private TextView accountDataCityLabel;
    private TextView accountDataOrganizationLabel;
    private TextView contactSearchingStatusLabel;
    private TextView attachedDocumentLabel;

    // Buttons
    private ImageButton doLogoutButton;
    private Button authorizationInfoButton;
    private Button cancelContactButton;
    private Button searchNewContactButton;
    private Button requestNewContactButton;
    private Button confirmContactButton;
    private Button ignoreContactButton;
    private Button attachDocumentButton;
    private ImageButton removeAttachedButton;

    // Input fields
    private EditText loginField;
    private EditText passwordField;
    private EditText nameToSearchField;
    private EditText generalInputField;

    // List views
    private ListView folderContents;
    /**
     * Both adapters are rebuilt whenever their lists are refreshed and are cleared in place at
     * logout.
     */
    private ArrayAdapter<String> contactList;
    private ArrayAdapter<String> pendingContactList;
    private GridView chatHistoryPanel;
    private ChatMessageItemAdapter chatHistoryAdapter;
    private Button generalActionButton;

    // Selectors
    private Spinner numElementsToShowSelector;
    private Spinner contactSelector;
    private MultiTouchSpinner pendingContactSelector;
    private CheckBox duplicateToServerOption;

    // Radio buttons
    private RadioButton localHostMode;
    private RadioButton attachCurrentMode;
    private RadioButton overwriteMode;

    // Indicators
    private ProgressBar networkTaskIndicator;

    // Menu Layouts blocks
    private LinearLayout modeSelectionBlock;
    private LinearLayout serverStatusBlock;
    private LinearLayout authorizationBlock;
    private LinearLayout authorizationInfoBlock;
    private LinearLayout actionBlock;
    private LinearLayout navigationBlock;
    private LinearLayout readingModeSelectionBlock;
    private LinearLayout contactBlock;
    private LinearLayout contactDataBlock;
    private LinearLayout pendingContactRequestBlock;
    private LinearLayout accountInProgressBlock;
    private LinearLayout chatHistoryBlock;
    private LinearLayout attachModeSelectionBlock;
    private LinearLayout cancelAttachButtonBlock;

	/* • Methods • */

    static {
        // The last option passes 10000 as the count, so "show all" is really a request for up to
        // 10000 messages.
        numElementsToShowOptions.put("show last 5 messages", 5);
        numElementsToShowOptions.put("show last 10 messages", 10);
        numElementsToShowOptions.put("show last 50 messages", 50);
        numElementsToShowOptions.put("show all", 10000);
        messageRecovery = "";
    }

    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.io_dialog);
		
		// The handler keeps only a weak reference to this instance. Messages that arrive after the
		// activity is collected are dropped, and the activity is not kept alive by queued
		// messages.
		ioHandler = new IOTaskHandler(this);

        // Initializing window parameters
        String actionButtonCaption = "";
        // Set before the first layout pass, so chat mode opens on the history view and not the
        // attach picker.
        historyReadingMode = true;
        // Must run before everything below, because every view field stays null until it is bound
        // here.
        initializeWindowComponents();
        
        Intent intent = getIntent();
        // A missing extra leaves MODE_SELECT. No case below matches it, so the caption stays empty
        // and only the mode buttons are shown.
        actionMode = intent.getIntExtra(ACTION_MODE_KEY, MODE_SELECT);
        switch (actionMode) {
            case MODE_PLAY_SESSION:
                showContactSearchingBlock(false);
                actionButtonCaption = ACTION_PLAY;
                break;
            case MODE_WRITE_SESSION:
                showContactSearchingBlock(false);
                actionButtonCaption = ACTION_WRITE;
                break;
            case MODE_SEND_SESSION:
                // Refills the contact spinner from the static cache filled by an earlier login.
                // When the cache is null the call does nothing and the spinner stays empty until a
                // login delivers contacts.
                updateContactList(contacts);
                showContactSearchingBlock(false);
                actionButtonCaption = ACTION_SEND;
                generalInputField.setText(messageRecovery);
                updateChatHistory();
                break;
        }

        // The layout is drawn first and the server probe runs after it. updateNetworkStatus(true)
        // checks the server on a worker and, if it is reachable and not yet logged in, posts
        // HANDLER_RESTORE_AUTHORIZATION.
        updateWindowComponents(actionButtonCaption);
        updateNetworkStatus(true);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (actionMode == MODE_SEND_SESSION) {
            // Keeps the chat draft in the static field so the next instance can restore it in
            // onCreate.
            messageRecovery = generalInputField.getText().toString();
        }

        // Saving the authorization state, so it can be restored on the next start
        SharedPreferences settings = getSharedPreferences(DYSOLVE_NETWORK_SETTINGS, MODE_PRIVATE);
        // When not authorized only the flag is rewritten as false. The stored login and password
        // keys keep their old values, but restoreAuthorization ignores them while the flag is
        // false.
        SharedPreferences.Editor editor = settings.edit();
        if (NetworkService.isAuthorized()) {
            editor.putBoolean(DYSOLVE_NETWORK_IS_AUTHORIZED, true);
            editor.putString(DYSOLVE_NETWORK_LOGIN, NetworkService.getUserLogin());
            editor.putString(DYSOLVE_NETWORK_PASSWORD, NetworkService.getUserPassword());
        } else {
            editor.putBoolean(DYSOLVE_NETWORK_IS_AUTHORIZED, false);
        }
        // apply() writes the preferences asynchronously, so onDestroy does not wait for the disk.
        editor.apply();

        if (NetworkService.isRunning()) {
            // logoutUser ends the server session and also resets the static caches. A later
            // instance therefore starts logged out and restores the session only through the saved
            // preferences.
            logoutUser();
        }
        // stopListener clears the loop flag and joins the polling thread. It waits until the
        // current poll and its one-second sleep finish.
        ServerListener.stopListener();
    }
	

	// Event handlers
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.io_dlg_write_session_button:
                // Closes any open contact-search elements under the old mode.
                // updateWindowComponents then rebuilds the whole layout for the new mode.
                showContactSearchingBlock(false);
                actionMode = MODE_WRITE_SESSION;
                updateWindowComponents(ACTION_WRITE);
                break;
			case R.id.io_dlg_play_session_button:
                showContactSearchingBlock(false);
                actionMode = MODE_PLAY_SESSION;
                updateWindowComponents(ACTION_PLAY);
                break;
            case R.id.io_dlg_chat_button:
                // Entering chat mode refills contacts from the cache, restores the draft and
                // starts a history fetch for the selected contact.
                updateContactList(contacts);
                showContactSearchingBlock(false);
                actionMode = MODE_SEND_SESSION;
                updateWindowComponents(ACTION_SEND);
                generalInputField.setText(messageRecovery);
                updateChatHistory();
                break;
            case R.id.io_dlg_do_logout_button:
                logoutUser();
                break;
			case R.id.io_dlg_authorization_info_button:
				// The info block and its open button swap visibility, and the hide button below
				// reverses the swap.
				authorizationInfoBlock.setEnabled(true);
				authorizationInfoBlock.setVisibility(View.VISIBLE);
				authorizationInfoButton.setEnabled(false);
				authorizationInfoButton.setVisibility(View.GONE);
				break;
			case R.id.io_dlg_do_login_button:
				processAuthorization();
				break;
			case R.id.io_dlg_website_sign_up_link:
		    	// Opens the sign-up page in whatever app handles ACTION_VIEW for the URI.
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setData(Uri.parse("http://www.sample-host.example/index.php?lang=en&page=control_panel/sign_up"));
		    	startActivity(intent);
				break;
			case R.id.io_dlg_authorization_info_hide_button:
				authorizationInfoBlock.setEnabled(false);
				authorizationInfoBlock.setVisibility(View.GONE);
				authorizationInfoButton.setEnabled(true);
				authorizationInfoButton.setVisibility(View.VISIBLE);
				break;
            case R.id.io_dlg_search_contact_button:
                initContactSearchingTask();
                break;
			case R.id.io_dlg_confirm_contact_button:
				processResponseNewContactTask(true);
				break;
            case R.id.io_dlg_ignore_contact_button:
				processResponseNewContactTask(false);
                break;
            case R.id.io_dlg_request_contact_button:
                processRequestNewContactTask();
                break;
            case R.id.io_dlg_add_contact_button:
                // Status is set to REQUEST before the block is shown, so the search field appears
                // rather than a leftover result. Users who are not logged in only get a toast.
                if (NetworkService.isAuthorized()) {
                    contactSearchingStatus = CONTACT_SEARCHING_STATUS_REQUEST;
                    showContactSearchingBlock(true);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.io_dlg_for_authorized_users, Toast.LENGTH_LONG).show();
                }
                break;
			case R.id.io_dlg_cancel_contact_button:
                showContactSearchingBlock(false);
                break;
			case R.id.io_dlg_delete_document:
				processDeleteRequest();
				break;
            case R.id.io_dlg_remove_attached_button:
                // sendMessage treats the label text as the attachment's file name, so an empty
                // label together with a null document means nothing is attached.
                attachedDocumentLabel.setText("");
                documentInProgress = null;
                removeAttachedButton.setEnabled(false);
                removeAttachedButton.setVisibility(View.GONE);
                break;
            case R.id.io_dlg_attach_document_button:
                // The input field is reused for the file name in attach mode. The draft is parked
                // first, and the cancel and finalize paths put it back.
                messageRecovery = generalInputField.getText().toString();
                generalInputField.setText("");
                historyReadingMode = false;
                updateWindowComponents(ACTION_ATTACH);
                break;
            case R.id.io_dlg_cancel_attach_document:
                generalInputField.setText(messageRecovery);
                historyReadingMode = true;
                updateWindowComponents(ACTION_SEND);
                break;
			case R.id.io_dlg_general_action:
				// A new play, write or send is refused while a session is still being fed to
				// DataBase or while DataBase reports a calculation. Name-validation failures
				// thrown by writeSession, executeSession and attachDocument arrive here as
				// RuntimeException and become toasts.
				if (isSessionReadingTaskRunning()) {
					Toast.makeText(getApplicationContext(),
                            "Previously started session reading task is still running. Please wait.", Toast.LENGTH_LONG).show();
				} else if (DataBase.isCalculationRunning()) {
					Toast.makeText(getApplicationContext(),
                            "Previously started calculation task is still running. Please wait.", Toast.LENGTH_LONG).show();
				} else {
					try {
						if (actionMode == MODE_WRITE_SESSION) {
							writeSession();
						} else if (actionMode == MODE_PLAY_SESSION) {
							executeSession();
                        } else if (actionMode == MODE_SEND_SESSION) {
                            if (historyReadingMode) {
                                sendMessage();
                            } else {
                                attachDocument();
                            }
						}
					} catch (RuntimeException exc) {
						Toast.makeText(getApplicationContext(), exc.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			default:
				break;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.io_dlg_folder_content:
				// In local mode the tapped position indexes a fresh applicationFolder.list()
				// result, the same source the adapter was built from. An empty or null listing is
				// ignored.
				if (workingOnLocalHost()) {
					String[] localFolderContent = applicationFolder.list();
					if ((localFolderContent != null) && (localFolderContent.length != 0)) {
						generalInputField.setText(localFolderContent[position]);
					}
				} else {
					// In server mode the entry comes from the cached serverContents, and the
					// placeholder entry is never copied into the field.
					if ((serverContents != null) && (serverContents.length != 0)) {
						String fileName = serverContents[position];
                        if (!fileName.equals(SERVER_CONTENT_NOT_AVAILABLE)) {
                            generalInputField.setText(fileName);
                        }
					}
				}
				break;
			default:
				break;
		}
	}

	
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int buttonId) {
		switch (radioGroup.getId()) {
		case R.id.io_dlg_working_mode_selector:
			switch (buttonId) {
			case R.id.io_dlg_navigation_mode_local:
				// The duplicate checkbox is allowed only in local mode, so switching the working
				// location re-evaluates it before the list is refreshed.
				activateDuplicateOption();
				updateLocalFolderContent();
				break;
			case R.id.io_dlg_navigation_mode_server:
				activateDuplicateOption();
				updateServerFolderContent();
				break;
			default:
				break;
			}
			break;
        case R.id.io_dlg_document_attach_mode_selector:
            switch (buttonId) {
                case R.id.io_dlg_document_attach_mode_local:
                    // Attaching the current document needs no file list, so the navigation block
                    // is made INVISIBLE, which keeps its space, rather than GONE.
                    navigationBlock.setEnabled(false);
                    navigationBlock.setVisibility(View.INVISIBLE);
                    break;
                case R.id.io_dlg_document_attach_mode_folder:
                    navigationBlock.setEnabled(true);
                    navigationBlock.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            break;
		default:
			break;
		}
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			// Selecting a pending request shows that requester's account data with confirm and
			// ignore buttons. Changing the message count or the contact triggers a new history
			// fetch.
			case R.id.io_dlg_pending_contact_selector:
				activatePendingContactNotification(position);
				break;
			case R.id.io_dlg_num_items_to_show_selector:
				updateChatHistory();
				break;
            case R.id.io_dlg_contact_selector:
                updateChatHistory();
                break;
			default:
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}


    // Class methods

    private void restoreAuthorization() {
        // Runs only when the last probe found the server reachable. Missing keys are first filled
        // with defaults, so the later reads always find a value, even on a first launch.
        if (serverStatus == SERVER_STATE_AVAILABLE) {
            SharedPreferences settings = getSharedPreferences(DYSOLVE_NETWORK_SETTINGS, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if (!settings.contains(DYSOLVE_NETWORK_IS_AUTHORIZED)) {
                editor.putBoolean(DYSOLVE_NETWORK_IS_AUTHORIZED, false);
            }
            if (!settings.contains(DYSOLVE_NETWORK_LOGIN)) {
                editor.putString(DYSOLVE_NETWORK_LOGIN, "");
            }
            if (!settings.contains(DYSOLVE_NETWORK_PASSWORD)) {
                editor.putString(DYSOLVE_NETWORK_PASSWORD, "");
            }
            editor.apply();

            // Login is restored only if the previous run ended authorized and no session is active
            // now. The stored credentials go into the fields, so processAuthorization applies the
            // same checks as a manual login.
            boolean wasAuthorized = settings.getBoolean(DYSOLVE_NETWORK_IS_AUTHORIZED, false);
            if (wasAuthorized && !NetworkService.isAuthorized()) {
                String login = settings.getString(DYSOLVE_NETWORK_LOGIN, "");
                String password = settings.getString(DYSOLVE_NETWORK_PASSWORD, "");

                loginField.setText(login);
                passwordField.setText(password);
                processAuthorization();
            }
        }
    }

	private void processAuthorization() {
		final String userLogin = loginField.getText().toString();
		// Inputs are checked on the UI thread before any network call: the login needs at least 3
		// characters and the password at least 6. For example "ab" is rejected as too short and
		// "abc" passes; each failure shows its own toast.
		if (userLogin.isEmpty()) {
			Toast.makeText(getApplicationContext(), R.string.io_dlg_login_error_empty, Toast.LENGTH_LONG).show();
        } else if (userLogin.length() < 3) {
            Toast.makeText(getApplicationContext(), R.string.io_dlg_login_error_to_short, Toast.LENGTH_LONG).show();
		} else {
			final String userPassword = passwordField.getText().toString();
			if (userPassword.isEmpty()) {
				Toast.makeText(getApplicationContext(), R.string.io_dlg_password_error_empty, Toast.LENGTH_LONG).show();
            } else if (userPassword.length() < 6) {
                Toast.makeText(getApplicationContext(), R.string.io_dlg_password_error_to_short, Toast.LENGTH_LONG).show();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The progress bar is switched on first, and every path below ends at the
						// deactivate message, including a failed login.
						ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
						
						try {
							// A failed authorize only produces a toast. Whether the follow-up
							// loading runs is decided by the isAuthorized check below, not by the
							// exception.
							NetworkService.authorize(userLogin, userPassword);
							ioHandler.sendEmptyMessage(HANDLER_UPDATE_AUTHORIZATION_BLOCK);
						} catch (RuntimeException exc) {
							ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
                        }

                        /* If the server authorization was successful, we can try to execute
                        some other initialization work */
                        if (NetworkService.isAuthorized()) {
                            try {
                                // The server listing, contacts and pending requests are fetched in
                                // this order. The first exception skips the rest of the fetches,
                                // but the window update and the listener restart still follow.
                                String[] content = NetworkService.getServerFolderContent();
                                ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_UPDATE_SERVER_FOLDER_CONTENT,
                                        0, 0, content));

                                // This local array hides the static field. The
                                // HANDLER_UPDATE_CONTACT_LIST case stores it into the static field
                                // on the UI thread.
                                String[] contacts = NetworkService.getContactList();
                                ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_UPDATE_CONTACT_LIST, 0, 0, contacts));

                                LinkedList<HashMap<String, String>> requests = NetworkService.getNewContactRequests();
                                ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_UPDATE_PENDING_CONTACT_LIST,
                                        0, 0, requests));
                            } catch (RuntimeException exc) {
                                ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
                            }

                            ioHandler.sendEmptyMessage(HANDLER_UPDATE_WINDOW_COMPONENTS);
                            // Both updates are needed because authorization changes the visible
                            // blocks and the rule for the duplicate option. The listener restart
                            // follows them.
                            ioHandler.sendEmptyMessage(HANDLER_UPDATE_DUPLICATE_OPTION);

                            // Restarts the new server events intercepting services
                            ServerListener.restart(IODialogPanel.this, ioHandler);
                        }

                        ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
					}
				}).start();
			}
		}
	}
	
	private void logoutUser() {
		try {
			// A failed server logout is only reported. The local reset below runs regardless, so
			// the screen always returns to a logged-out state.
			NetworkService.logout();
		} catch (RuntimeException exc) {
			Toast.makeText(getApplicationContext(), exc.getMessage(), Toast.LENGTH_LONG).show();
		}

        // The server list is replaced by the placeholder, so no stale file names can be picked
        // after logout.
        serverContents = new String[]{SERVER_CONTENT_NOT_AVAILABLE};
		updateServerFolderContent();

		// clearContactList saves the spinner position before emptying, so a later login restores
		// the same selection index.
		contacts = null;
        clearContactList();
        clearPendingContactList();
        newContactRequests.clear();
        // In chat mode the following showContactSearchingBlock(false) overrides this with NONE. In
        // the other modes REQUEST stays for the next time the block is opened.
        contactSearchingStatus = CONTACT_SEARCHING_STATUS_REQUEST;
        showContactSearchingBlock(false);
        clearChatHistory();
        historyReadingMode = true;

		// The no-argument variant keeps the current button caption while the blocks are re-laid
		// for the logged-out state.
		updateWindowComponents();
		// Re-probes the server so the login block can reappear, with false so the saved
		// credentials are not used to log in again.
		updateNetworkStatus(false);
	}
	
	/** Updates the content of the list view using the given array of strings.
	 * 
	 * @param folderContent A content of a folder to show in the list view.
	 */
	private void updateFolderContentList(final String[] folderContent) {
		// A new adapter is built for every refresh, so the list always mirrors the array it was
		// last given.
		final ArrayAdapter<String> appFolderContent = new ArrayAdapter<String>(this, R.layout.list_item_simple, folderContent);
		folderContents.setAdapter(appFolderContent);
	}
	
	private void updateLocalFolderContent() {
		// Each refresh method acts only when its location is selected, so a late server reply
		// cannot overwrite a local listing on screen.
		if (workingOnLocalHost()) {
			String[] content = applicationFolder.list();
			updateFolderContentList(content);
		}
	}

	private void updateServerFolderContent() {
		if (workingWithServer()) {
			if (serverContents != null) {
				updateFolderContentList(serverContents);
			} else {
				// When no server listing has been received yet, the list shows the placeholder
				// instead of staying empty.
				updateFolderContentList(new String[]{SERVER_CONTENT_NOT_AVAILABLE});
			}
		}
	}
	
	private void writeSession() throws RuntimeException {
		// We fetch the document content from an input field
		final String fileName = generalInputField.getText().toString();
		// The name is validated before anything is composed or written. The thrown exception
		// reaches onClick and becomes a toast.
		verifyDocumentName(fileName);
		
		// We got a valid document content and now we can save the document
		final String[] document = composeCurrentDocument();

		// In local mode the file is written and the list refreshed, and with the duplicate option
		// checked the same content is also uploaded. In server mode the document is only uploaded.
		if (workingOnLocalHost()) {
			// We're working on a local host
			writeSessionToFile(fileName, document);
			updateLocalFolderContent();
			
			// And, in case the duplicate option is allowed and enabled, the document should be also uploaded to server.
			if (useDuplicateOption()) {
				writeSessionToServer(fileName, document);
			}
		} else if (workingWithServer()) {
			writeSessionToServer(fileName, document);
		}
	}
	
	private void writeSessionToFile(String fileName, final String[] document) {
		// The extension is added after validation. "notes" is stored as "notes.txt" and
		// "notes.txt" stays as is, so a 32-character name becomes 36 characters on disk.
		if (!fileName.endsWith(".txt")) {
			fileName += ".txt";
		}
			// openFileOutput with MODE_PRIVATE replaces any existing file of the same name in the
			// folder that getFilesDir returns.
			try (OutputStream stream = openFileOutput(fileName, MODE_PRIVATE)) {
		        // Every line, including the last, is followed by "\n". Reading with readLine gives
		        // back the same lines.
		        String newLine = "\n"; 
		        OutputStreamWriter writer = new OutputStreamWriter(stream);
		        
		        for (String line : document) {
		            writer.write(line + newLine);
		        }

		        // Replaces any RESULT_OK set earlier by a session run, so the caller receives no
		        // parameters after a write.
		        setResult(RESULT_CANCELED, null);
		        writer.close();
		    } catch (Throwable t) {
				Toast.makeText(getApplicationContext(), "Exception: " + t.toString(), Toast.LENGTH_LONG).show();
		        return;
		    }
		
			Toast.makeText(getApplicationContext(), fileName + " was written!", Toast.LENGTH_LONG).show();
	}

	/**
	 * The upload runs off the UI thread. On success the server listing is fetched again so the new
	 * file appears, and any failure becomes a toast.
	 */
	private void writeSessionToServer(final String fileName, final String[] document) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
				try {
					NetworkService.addDocumentToServer(fileName, document);
					ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, fileName + " was written!"));
					
					// Update server folder content in the GUI
					String[] content = NetworkService.getServerFolderContent();
					ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_UPDATE_SERVER_FOLDER_CONTENT, 0, 0, content));
				} catch (RuntimeException exc) {
					ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
				}
				ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
			}
		}).start();
	}
	
	private void executeSession() throws RuntimeException {
		final String fileName = generalInputField.getText().toString();
		// Validation runs on the UI thread so a bad name is reported at once. Fetching and running
		// the document happen on the worker.
		verifyDocumentName(fileName);

		// Fetching and executing the document on a background thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
				// getSpecificDocument has already shown a toast and returned null on failure, and
				// the two-argument executeSession then returns at once.
				String[] document = getSpecificDocument(fileName);
				executeSession(fileName, document);
				ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
			}
		}).start();
	}

    /**
     * Executes the specified document on the dedicated thread.
     *
     * @param fileName Name of the document in progress.
     * @param document Content if the file.
     */
    void executeDocument(final String fileName, final String[] document) {
        // Entry point for callers that already hold the document's lines. It skips the fetch and
        // runs only the execution step.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
                executeSession(fileName, document);
                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
            }
        }).start();
    }

	/**
	 * Executes a session file which is previously read and stored as session.
	 */
	private void executeSession(final String fileName, final String[] document) {
		// A null document means the fetch failed and was already reported, so nothing is cleared
		// or executed.
		if (document == null) {
			// This situation takes place when the document could not be fetched
            return;
		}

        // We can start the session execution process because we got a valid document.
		if (isOverwriteModeSelected()) {
			// Removing all user created data
			DataBase.clearDataBase();
		}
		
		// Here we're splitting the document into the input history and component locations
		final LinkedList<String> history = new LinkedList<String>();
		final LinkedList<String> paramList = new LinkedList<String>();
		// DataBase splits the lines into input history and component-location lines. Both are
		// converted to arrays and cleaned up separately.
		DataBase.sortSessionDocument(document, history, paramList);
		final String[] lines = history.toArray(new String[history.size()]);
		final String[] params = paramList.toArray(new String[paramList.size()]);
		DataBase.cleanUpSessionDocument(lines);
		DataBase.cleanUpSessionDocument(params);

		// Starting the session reading task
		sessionReadingTask = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DataBase.process(lines);
				} catch (InterruptedException iex) {
					// When interrupted, the task reports the interruption, and no parameters are
					// returned and no success toast is shown.
					ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, iex.getMessage()));
					sessionReadingTask = null;
					return;
				}
				
				// The component locations become the activity result through HANDLER_SET_PARAMS,
				// under the same "parameters" key that composeCurrentDocument reads from the
				// launching intent.
				ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_SET_PARAMS, 0, 0, params));
				ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, fileName + " was executed!"));
				sessionReadingTask = null;
			}
		});
		sessionReadingTask.start();
	}
	
	private void processDeleteRequest() {
		String fileName = generalInputField.getText().toString();
		
		// Deletion checks only for an empty field and does not use verifyDocumentName.
		if (fileName.isEmpty()) {
			Toast.makeText(getApplicationContext(), "File name field is empty!", Toast.LENGTH_LONG).show();
		} else {
			if (workingOnLocalHost()) {
				// Locally the exact typed name is deleted. Because writes add ".txt", typing
				// "notes" does not remove "notes.txt".
				if (!deleteFile(fileName)) {
					Toast.makeText(getApplicationContext(), "File \"" + fileName + "\" can't be deleted!", Toast.LENGTH_LONG).show();
				} else {
					// We have successfully removed the specified document and now we need to update the content of the local folder
					updateFolderContentList(applicationFolder.list());
					generalInputField.setText("");
				}
			} else {
				// The server path runs on a worker and reports through toasts, and it refreshes
				// the server listing after a removal.
				deleteDocumentFromServer(fileName);
			}
		}
	}
	
	private void deleteDocumentFromServer(final String fileName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ioHandler.sendEmptyMessage(IODialogPanel.HANDLER_PROGRESS_BAR_ACTIVATE);
				
				try {
					NetworkService.removeDocumentFromServer(fileName);
					ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, fileName + " was removed from server!"));
					
					// Update server content in the GUI
					String[] content = NetworkService.getServerFolderContent();
					ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_UPDATE_SERVER_FOLDER_CONTENT, 0, 0, content));
				} catch (RuntimeException exc) {
					ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
				}
				
				ioHandler.sendEmptyMessage(IODialogPanel.HANDLER_PROGRESS_BAR_DEACTIVATE);
			}
		}).start();
		// The field is cleared as soon as the worker starts, without waiting for the server's
		// answer.
		generalInputField.setText("");
	}

    private String[] composeCurrentDocument() {
        // Builds the document layout that the write path saves: a header line, the history, a
        // second header, then the parameters. With 3 history lines and 2 parameters the array has
        // 3+2+2=7 slots: index 0 header, 1 to 3 history, 4 header, 5 to 6 parameters.
        final String[] session = DataBase.getActionHistory();

        // We also need to recover the current component locations
        final String[] params = getIntent().getStringArrayExtra("parameters");

        final String[] data = new String[session.length + params.length + 2];
        data[0] = "// User Input history:";
        System.arraycopy(session, 0, data, 1, session.length);
        data[session.length + 1] = "// Component Locations:";
        System.arraycopy(params, 0, data, session.length + 2, params.length);
        return data;
    }
	
	private String[] getSpecificDocument(final String fileName) {
		String[] document;
		
		// Called from worker threads, so failures are reported through ioHandler instead of a
		// direct toast. Any failure yields null.
		if (workingWithServer()) {
			try {
				document = NetworkService.getDocumentFromServer(fileName);
			} catch (RuntimeException exc) {
				ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
				document = null;
			}
		} else {
			// The local file is opened by its exact name, without adding ".txt", and its lines are
			// collected in order.
			try (InputStream inputStream = openFileInput(fileName)) {
				if (inputStream != null) {
					InputStreamReader isr = new InputStreamReader(inputStream);
					BufferedReader reader = new BufferedReader(isr);
					LinkedList<String> sessionContents = new LinkedList<String>();
					
					String currentLine; 
					while (((currentLine = reader.readLine()) != null)) {
						sessionContents.add(currentLine);
					}
					reader.close();
					document = sessionContents.toArray(new String[sessionContents.size()]);
				} else {
					document = null;
				}
			} catch (java.lang.Throwable e) {
				ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, "No such file or directory!"));
				document = null;
			}
		}
		return document;
	}

    private void attachDocument() throws RuntimeException {
        // We fetch the document name that was previously entered in the input field, so we
        // can attach it to a sent message
        final String fileName = generalInputField.getText().toString();
        // The name is validated in both attach modes, because it becomes the attachment's label
        // and the file name sent with the message.
        verifyDocumentName(fileName);

        // The radio state is read on the UI thread before the worker starts. The button stays
        // disabled until finalizeDocumentAttach runs, which blocks a second attach while the first
        // is loading.
        final boolean attachCurrentDocument = isAttachCurrentDocumentModeSelected();
        attachDocumentButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
                // Either we put to the attach block the current document or fetch one
                // from a local or server location
                if (attachCurrentDocument) {
                    documentInProgress = composeCurrentDocument();
                } else {
                    documentInProgress = getSpecificDocument(fileName);
                }
                // Posted whether or not the load worked. finalizeDocumentAttach checks
                // documentInProgress to decide what to show.
                ioHandler.sendMessage(ioHandler.obtainMessage(IODialogPanel.HANDLER_ATTACH_DOCUMENT, 0, 0, fileName));
                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
            }
        }).start();
    }

    private void finalizeDocumentAttach(String fileName) {
        // The attach button is re-enabled on every outcome. Only a loaded document switches back
        // to the chat view with the draft restored; on failure the picker stays open so the name
        // can be corrected.
        attachDocumentButton.setEnabled(true);
        if (documentInProgress != null) {
            attachedDocumentLabel.setText(fileName);
            removeAttachedButton.setEnabled(true);
            removeAttachedButton.setVisibility(View.VISIBLE);
            generalInputField.setText(messageRecovery);
            historyReadingMode = true;
            updateWindowComponents(ACTION_SEND);
        }
    }
	
	private void verifyDocumentName(final String fileName) throws RuntimeException {
		// Names must be 3 to 32 characters of letters, digits, dot, underscore or hyphen, in any
		// letter case. "ab" fails on length, "my file" fails on the space, and "run_01.txt"
		// passes.
		if (fileName.isEmpty()) {
			throw new RuntimeException("file name is empty!");
        } else if (fileName.length() < 3) {
            throw new RuntimeException("file name is too short, should be at least 3 characters!");
        } else if (fileName.length() > 32) {
            throw new RuntimeException("file name should be not longer than 32 characters!");
        } else {
			String symbols = "\\._-";
			Pattern pattern = Pattern.compile("[^a-z0-9" + symbols + "]", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(fileName);
			
			if (matcher.find()) {
				throw new RuntimeException(	"file name contains special characters");
            }
		}
	}

    private void initContactSearchingTask() {
        final String contact = nameToSearchField.getText().toString();
        // Empty names and the user's own login are refused before any network call. Otherwise
        // status goes to IN_PROGRESS so the searching label shows while the worker runs.
        if (contact.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.io_dlg_invalid_search_username, Toast.LENGTH_LONG).show();
        } else if (contact.equals(NetworkService.getUserLogin())) {
            Toast.makeText(getApplicationContext(), R.string.io_dlg_invalid_search_operation_01, Toast.LENGTH_LONG).show();
        } else {
            contactSearchingStatus = CONTACT_SEARCHING_STATUS_IN_PROGRESS;
            showContactSearchingBlock(true);
            processContactSearchingTask(contact);
        }
    }

    private void processContactSearchingTask(final String userName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
                try {
                    // A failed existence check becomes the NOT_FOUND state. A failed account
                    // lookup after a successful check is only toasted and leaves the searching
                    // label in place.
                    NetworkService.verifyUserExistence(userName);
                    try {
                        HashMap<String, String> accountInfo = NetworkService.getAccountInformation(userName);
                        ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_SETUP_USER_ACCOUNT_PANEL, 0, 0, accountInfo));
                    } catch (RuntimeException exc) {
                        ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
                    }
                } catch (RuntimeException e) {
                    ioHandler.sendEmptyMessage(HANDLER_SHOW_INVALID_ACCOUNT_ERROR);
                }
                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
            }
        }).start();
    }

    private void processRequestNewContactTask() {
        // The login is read from the label that setupAccountPanel filled in the FOUND state.
        final String contactLogin = accountDataUserNameLabel.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
                try {
                    NetworkService.requestNewContact(contactLogin);
                    // On success the handler toasts, empties the search field and returns the
                    // block to REQUEST for another search.
                    ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_SHOW_NEW_CONTACT_REQUEST_MESSAGE, 0, 0, contactLogin));
                } catch (RuntimeException exc) {
                    ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
                }
                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
            }
        }).start();
    }

    private void updatePendingContactList(LinkedList<HashMap<String, String>> requests) {
        // A null argument keeps the current list. finalizeContactResponse uses this to redraw
        // after removing one request locally.
        if (requests != null) {
            newContactRequests.clear();
            newContactRequests.addAll(requests);
        }

        if (!newContactRequests.isEmpty()) {
            clearPendingContactList();
            ArrayList<String> pendingContacts = new ArrayList<String>();
            // Spinner entries are the "login" values in list order, so a spinner position equals
            // the list index used by activatePendingContactNotification.
            for (HashMap<String, String> map : newContactRequests) {
                String userName = map.get("login");
                pendingContacts.add(userName);
            }
            pendingContactList = new ArrayAdapter<String>(this, R.layout.basic_spinner_item_01, pendingContacts);
            pendingContactList.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
            pendingContactSelector.setAdapter(pendingContactList);
            // The first request is opened at once in the APPROVE state.
            activatePendingContactNotification(0);
        } else {
            // With no requests left the pending block is hidden and the search block is closed,
            // which in chat mode resets its status to NONE.
            pendingContactRequestBlock.setEnabled(false);
            pendingContactRequestBlock.setVisibility(View.GONE);
            showContactSearchingBlock(false);
        }
    }

    private void clearPendingContactList() {
        // The adapter is emptied in place so the bound spinner updates. Before the first adapter
        // exists there is nothing to clear.
        if (pendingContactList != null) {
            pendingContactList.clear();
            pendingContactList.notifyDataSetChanged();
        }
    }

    private void processResponseNewContactTask(final boolean isConfirmed) {
        final String contactLogin = accountDataUserNameLabel.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
                try {
                    // A failed response is only toasted. The finalize message below is still
                    // posted, so the request is removed locally either way.
                    NetworkService.responseNewContact(contactLogin, isConfirmed);
                } catch (RuntimeException exc) {
                    ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
                }
                // The confirm flag travels in arg1 as 1 or 0, and the handler turns it back into a
                // boolean.
                int resultCode = (isConfirmed)? 1 : 0;
                ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_FINALIZE_PENDING_CONTACT_RESPONSE, resultCode, 0, contactLogin));
                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
            }
        }).start();
    }

    private void finalizeContactResponse(String contactLogin, boolean isConfirmed) {
        // Update contact list
        if (isConfirmed) {
            // A confirmed contact changes the contact list, so it is fetched again on a worker and
            // delivered through HANDLER_UPDATE_CONTACT_LIST.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String[] contacts = NetworkService.getContactList();
                        ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_UPDATE_CONTACT_LIST, 0, 0, contacts));
                    } catch (RuntimeException exc) {
                        ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
                    }
                }
            }).start();
        }

        // Update the list of what waiting for approval
        if (!newContactRequests.isEmpty()) {
            // Search for the element that should be removed
            int index = 0;
            // Finds the first request whose login matches. For [alice, bob, carol] and "bob" the
            // loop stops at index 1. For an absent login it ends at index 3, which equals the
            // size, so nothing is removed.
            for (HashMap<String, String> map : newContactRequests) {
                if (map.get("login").equals(contactLogin)) {
                    // if we got here that means that we found the element that should be removed
                    break;
                }
                index ++;
            }

            // Now we can remove this element, unless a refresh of the list has already dropped it
            if (index < newContactRequests.size()) {
                newContactRequests.remove(index);
            }
        }

        // Update the list view
        updatePendingContactList(null);
    }

    private void sendMessage() {
        // Only authorized users can send, and otherwise the call does nothing. A contact must be
        // selected, and a message with neither text nor attachment is refused.
        if (NetworkService.isAuthorized()) {
            final String userName = (String) contactSelector.getSelectedItem();
            if (userName == null || userName.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.io_dlg_select_contact_prompt_message, Toast.LENGTH_LONG).show();
            } else {
                final String fileName = attachedDocumentLabel.getText().toString();
                final String message = generalInputField.getText().toString();
                if (message.isEmpty() && fileName.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.io_dlg_empty_message_warning, Toast.LENGTH_LONG).show();
                } else if (message.length() > 400) {
                    Toast.makeText(getApplicationContext(), R.string.io_dlg_message_overflow_warning, Toast.LENGTH_LONG).show();
                } else {
                    // Clearing attached document block if necessary
                    generalInputField.setText("");
                    attachedDocumentLabel.setText("");
                    removeAttachedButton.setEnabled(false);
                    removeAttachedButton.setVisibility(View.GONE);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
                            try {
                                // documentInProgress is read when the send runs, and it is cleared
                                // only after a successful send, so a failure leaves the document
                                // attached for another try.
                                NetworkService.sendMessageToUser(userName, message, fileName, documentInProgress);
                                updateChatHistory();
                                documentInProgress = null;
                            } catch (RuntimeException exc) {
                                ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
                            }
                            ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * True while a history fetch is running. A request made during a fetch is skipped, not queued.
     */
    private volatile boolean onChatHistoryUpdate;

    private void updateChatHistory() {
        if (NetworkService.isAuthorized()) {
            // Both spinner values are read on the calling thread before the worker starts. The
            // selected label is then mapped to a count, so "show last 10 messages" asks for 10.
            final String userName = (String) contactSelector.getSelectedItem();
            final String numElmToShowMode = (String) numElementsToShowSelector.getSelectedItem();
            if ((userName != null) && !userName.isEmpty()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!onChatHistoryUpdate) {
                            onChatHistoryUpdate = true;
                            ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_ACTIVATE);
                            SingleChatMessage[] history;
                            try {
                                history = NetworkService.getChatHistory(userName, numElementsToShowOptions.get(numElmToShowMode));
                            } catch (RuntimeException exc) {
                                ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
                                onChatHistoryUpdate = false;
                                return;
                            } finally {
                                ioHandler.sendEmptyMessage(HANDLER_PROGRESS_BAR_DEACTIVATE);
                            }
                            // The history is handed to the UI thread, where setupChatHistoryItems
                            // builds a new adapter from it.
                            ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_UPDATE_CHAT_HISTORY_ITEMS, 0, 0, history));
                            onChatHistoryUpdate = false;
                        }
                    }
                }).start();
            }
        }
    }

    private void setupChatHistoryItems(SingleChatMessage[] history) {
        // A null history clears the current items instead of keeping stale messages.
        if (history != null) {
            chatHistoryAdapter = new ChatMessageItemAdapter(this, history);
            chatHistoryPanel.setAdapter(chatHistoryAdapter);
            chatHistoryPanel.setVerticalSpacing(5);
            chatHistoryPanel.setHorizontalSpacing(5);
        } else {
            clearChatHistory();
        }
    }

    private void clearChatHistory() {
        if (chatHistoryAdapter != null) {
            chatHistoryAdapter.clear();
            chatHistoryAdapter.notifyDataSetChanged();
        }
    }

	private void activatePendingContactNotification(int id) {
		// id is a spinner position, which is also an index into newContactRequests because the
		// spinner was built from it in order.
		HashMap<String, String> contact = newContactRequests.get(id);
		setupAccountPanel(contact);
        contactSearchingStatus = CONTACT_SEARCHING_STATUS_APPROVE;
		showContactSearchingBlock(true);
	}
	
	private void updateContactList(String[] contacts) {
		if (contacts != null) {
			// The array is copied into an ArrayList because ArrayAdapter.clear on a fixed-size
			// Arrays.asList list throws UnsupportedOperationException, and clearContactList calls
			// clear.
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(contacts));
			contactList = new ArrayAdapter<String>(this, R.layout.basic_spinner_item_01, list);
			contactList.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
			contactSelector.setAdapter(contactList);
			// Reapplies the position saved at logout. An index outside the new list is ignored and
			// the spinner's default selection stays.
			try {
				contactSelector.setSelection(currentContactIndex);
			} catch (IndexOutOfBoundsException exc) {}
        }
    }

	private void clearContactList() {
		if (contactList != null) {
			// The position is saved before clearing, because after clear the spinner no longer has
			// a meaningful selection.
			currentContactIndex = contactSelector.getSelectedItemPosition();
			contactList.clear();
			contactList.notifyDataSetChanged();
		}
	}

    private void setupAccountPanel(HashMap account) {
        // The keys match the maps from getAccountInformation and getNewContactRequests. A missing
        // key shows as empty text.
        String login = (String) account.get("login");
        String city = (String) account.get("city");
        String organization = (String) account.get("organization");

        accountDataUserNameLabel.setText(login);
        accountDataCityLabel.setText(city);
        accountDataOrganizationLabel.setText(organization);
    }
	
	private boolean isOverwriteModeSelected() {
		return overwriteMode.isChecked();
	}
	
	private boolean workingWithServer() {
		// Any state other than local counts as server mode, since this is just the negation of the
		// local radio.
		return !localHostMode.isChecked();
	}
	
	private boolean workingOnLocalHost() {
		return localHostMode.isChecked();
	}

    private boolean isAttachCurrentDocumentModeSelected() {
        return attachCurrentMode.isChecked();
    }
	
	private boolean isDuplicateOptionAllowed() {
		// Duplicating to the server makes sense only when writing locally while logged in. All
		// three conditions must hold before the checkbox is shown or used.
		return workingOnLocalHost() && (actionMode == MODE_WRITE_SESSION) && NetworkService.isAuthorized();
	}
	
	private boolean useDuplicateOption() {
		return isDuplicateOptionAllowed() && duplicateToServerOption.isChecked();
	}

	/**
	 * Checks if the session reading task was launched and if it 
	 * is still running.
	 * 
	 * @return <b>true</b> if reading task was launched and if it is still running.
	 * <b>false</b> otherwise.
	 */
	private boolean isSessionReadingTaskRunning() {
		return ((sessionReadingTask != null) && sessionReadingTask.isAlive());
	}
	
	private void activateProgressBar(boolean isActive) {
		if (isActive) {
			networkTaskIndicator.setVisibility(View.VISIBLE);
		} else {
			networkTaskIndicator.setVisibility(View.GONE);
		}
	}
	
	private void updateWindowComponents() {
		// Reuses the current caption, for example when a finished login redraws the blocks through
		// HANDLER_UPDATE_WINDOW_COMPONENTS.
		final String caption = generalActionButton.getText().toString();
		updateWindowComponents(caption);
	}
	
	/**
	 * Updates the window components layout according to the current action
	 * mode and sets the caption of the general action button.
	 */
	private void updateWindowComponents(String actionButtonCaption) {
		// Everything is hidden first so each mode shows exactly its own blocks.
		// updateAuthorizationBlock runs last because it may hide the login block that the switch
		// just showed.
		hideWindowComponents();
		generalActionButton.setText(actionButtonCaption);
		activateDuplicateOption();
		
		switch (actionMode) {
			case MODE_SELECT:
				modeSelectionBlock.setEnabled(true);
				modeSelectionBlock.setVisibility(View.VISIBLE);
				break;
			case MODE_PLAY_SESSION:
				serverStatusBlock.setEnabled(true);
				serverStatusBlock.setVisibility(View.VISIBLE);
				authorizationBlock.setEnabled(true);
				authorizationBlock.setVisibility(View.VISIBLE);
				navigationBlock.setEnabled(true);
				navigationBlock.setVisibility(View.VISIBLE);
				actionBlock.setEnabled(true);
				actionBlock.setVisibility(View.VISIBLE);
				readingModeSelectionBlock.setEnabled(true);
				readingModeSelectionBlock.setVisibility(View.VISIBLE);
				break;
			case MODE_WRITE_SESSION:
				serverStatusBlock.setEnabled(true);
				serverStatusBlock.setVisibility(View.VISIBLE);
				authorizationBlock.setEnabled(true);
				authorizationBlock.setVisibility(View.VISIBLE);
				navigationBlock.setEnabled(true);
				navigationBlock.setVisibility(View.VISIBLE);
				actionBlock.setEnabled(true);
				actionBlock.setVisibility(View.VISIBLE);
				break;
            case MODE_SEND_SESSION:
                serverStatusBlock.setEnabled(true);
                serverStatusBlock.setVisibility(View.VISIBLE);
                authorizationBlock.setEnabled(true);
                authorizationBlock.setVisibility(View.VISIBLE);
                // In the history view the contact, history and action blocks appear only for
                // authorized users. Otherwise chat mode shows just the server status and login
                // blocks.
                if (historyReadingMode) {
                    if (NetworkService.isAuthorized()) {
                        contactBlock.setEnabled(true);
                        contactBlock.setVisibility(View.VISIBLE);
                        chatHistoryBlock.setEnabled(true);
                        chatHistoryBlock.setVisibility(View.VISIBLE);
                        actionBlock.setEnabled(true);
                        actionBlock.setVisibility(View.VISIBLE);
                    }
                } else {
                    // In the attach picker the file list is hidden, keeping its space, when the
                    // current document is attached, and shown for picking a stored file.
                    if (isAttachCurrentDocumentModeSelected()) {
                        navigationBlock.setEnabled(false);
                        navigationBlock.setVisibility(View.INVISIBLE);
                    } else {
                        navigationBlock.setEnabled(true);
                        navigationBlock.setVisibility(View.VISIBLE);
                    }
                    actionBlock.setEnabled(true);
                    actionBlock.setVisibility(View.VISIBLE);
                    attachModeSelectionBlock.setEnabled(true);
                    attachModeSelectionBlock.setVisibility(View.VISIBLE);
                    cancelAttachButtonBlock.setEnabled(true);
                    cancelAttachButtonBlock.setVisibility(View.VISIBLE);
                }
                break;
		}
			
		updateAuthorizationBlock();
	}
	
	private void hideWindowComponents() {
		// The pending-request and account-data blocks are handled by
		// hideContactSearchingBlockElements instead of here.
		modeSelectionBlock.setEnabled(false);
		modeSelectionBlock.setVisibility(View.GONE);
		serverStatusBlock.setEnabled(false);
		serverStatusBlock.setVisibility(View.GONE);
		authorizationBlock.setEnabled(false);
		authorizationBlock.setVisibility(View.GONE);
		navigationBlock.setEnabled(false);
		navigationBlock.setVisibility(View.GONE);
		actionBlock.setEnabled(false);
		actionBlock.setVisibility(View.GONE);
		readingModeSelectionBlock.setEnabled(false);
		readingModeSelectionBlock.setVisibility(View.GONE);
		authorizationInfoBlock.setEnabled(false);
		authorizationInfoBlock.setVisibility(View.GONE);
        chatHistoryBlock.setEnabled(false);
        chatHistoryBlock.setVisibility(View.GONE);
        contactBlock.setEnabled(false);
        contactBlock.setVisibility(View.GONE);
        contactDataBlock.setEnabled(false);
        contactDataBlock.setVisibility(View.GONE);
        cancelContactButton.setEnabled(false);
        cancelContactButton.setVisibility(View.GONE);
        attachModeSelectionBlock.setEnabled(false);
        attachModeSelectionBlock.setVisibility(View.GONE);
        cancelAttachButtonBlock.setEnabled(false);
        cancelAttachButtonBlock.setVisibility(View.GONE);
	}

    /**
     * Set by the click handlers and by IOTaskHandler just before showContactSearchingBlock(true)
     * redraws the block in that state.
     */
    private int contactSearchingStatus;

    private void showContactSearchingBlock(boolean isVisible) {
        // Everything is hidden first and then re-shown only in chat mode, so in other modes the
        // call just closes the block.
        hideContactSearchingBlockElements();
        if (actionMode == MODE_SEND_SESSION) {
            if (NetworkService.isAuthorized()) {
                contactBlock.setEnabled(true);
                contactBlock.setVisibility(View.VISIBLE);

                if (!newContactRequests.isEmpty()) {
                    pendingContactRequestBlock.setEnabled(true);
                    pendingContactRequestBlock.setVisibility(View.VISIBLE);
                }
            }
            // A status of NONE is promoted to REQUEST, so opening the block without a prior search
            // shows the search field.
            if (isVisible) {
                if (contactSearchingStatus == CONTACT_SEARCHING_STATUS_NONE) {
                    contactSearchingStatus = CONTACT_SEARCHING_STATUS_REQUEST;
                }

                contactDataBlock.setEnabled(true);
                contactDataBlock.setVisibility(View.VISIBLE);
                cancelContactButton.setEnabled(true);
                cancelContactButton.setVisibility(View.VISIBLE);

                switch (contactSearchingStatus) {
                    case CONTACT_SEARCHING_STATUS_REQUEST:
                        contactSearchingStatusLabel.setTextColor(Settings.getColor(103));
                        contactSearchingStatusLabel.setText(R.string.io_dlg_user_name_to_search);
                        contactSearchingStatusLabel.setEnabled(true);
                        contactSearchingStatusLabel.setVisibility(View.VISIBLE);

                        nameToSearchField.setEnabled(true);
                        nameToSearchField.setVisibility(View.VISIBLE);
                        searchNewContactButton.setEnabled(true);
                        searchNewContactButton.setVisibility(View.VISIBLE);
                        break;
                    case CONTACT_SEARCHING_STATUS_IN_PROGRESS:
                        contactSearchingStatusLabel.setTextColor(Settings.getColor(106));
                        contactSearchingStatusLabel.setText(R.string.io_dlg_searching_in_progress);
                        contactSearchingStatusLabel.setEnabled(true);
                        contactSearchingStatusLabel.setVisibility(View.VISIBLE);
                        break;
                    case CONTACT_SEARCHING_STATUS_NOT_FOUND:
                        // After the toast the status becomes REQUEST and the method calls itself
                        // once. That second call takes the REQUEST branch, so the recursion stops
                        // after one level.
                        Toast.makeText(getApplicationContext(), R.string.io_dlg_user_not_exists, Toast.LENGTH_LONG).show();
                        contactSearchingStatus = CONTACT_SEARCHING_STATUS_REQUEST;
                        showContactSearchingBlock(true);
                        break;
                    case CONTACT_SEARCHING_STATUS_FOUND:
                        requestNewContactButton.setEnabled(true);
                        requestNewContactButton.setVisibility(View.VISIBLE);

                        accountInProgressBlock.setEnabled(true);
                        accountInProgressBlock.setVisibility(View.VISIBLE);
                        break;
                    case CONTACT_SEARCHING_STATUS_APPROVE:
                        confirmContactButton.setEnabled(true);
                        confirmContactButton.setVisibility(View.VISIBLE);
                        ignoreContactButton.setEnabled(true);
                        ignoreContactButton.setVisibility(View.VISIBLE);
                        // The pending list stays visible in approve mode, so another request can
                        // be picked without leaving the block.
                        pendingContactRequestBlock.setEnabled(true);
                        pendingContactRequestBlock.setVisibility(View.VISIBLE);

                        accountInProgressBlock.setEnabled(true);
                        accountInProgressBlock.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                // Closing the block resets the status, which is later promoted to REQUEST the next
                // time the block opens.
                contactSearchingStatus = CONTACT_SEARCHING_STATUS_NONE;
            }
        }
    }

    private void hideContactSearchingBlockElements() {
        contactBlock.setEnabled(false);
        contactBlock.setVisibility(View.GONE);
        contactDataBlock.setEnabled(false);
        contactDataBlock.setVisibility(View.GONE);
        accountInProgressBlock.setEnabled(false);
        accountInProgressBlock.setVisibility(View.GONE);
        confirmContactButton.setEnabled(false);
        confirmContactButton.setVisibility(View.GONE);
        ignoreContactButton.setEnabled(false);
        ignoreContactButton.setVisibility(View.GONE);
        requestNewContactButton.setEnabled(false);
        requestNewContactButton.setVisibility(View.GONE);
        cancelContactButton.setEnabled(false);
        cancelContactButton.setVisibility(View.GONE);
        contactSearchingStatusLabel.setEnabled(false);
        contactSearchingStatusLabel.setVisibility(View.GONE);
        nameToSearchField.setEnabled(false);
        nameToSearchField.setVisibility(View.GONE);
        searchNewContactButton.setEnabled(false);
        searchNewContactButton.setVisibility(View.GONE);

        pendingContactRequestBlock.setEnabled(false);
        pendingContactRequestBlock.setVisibility(View.GONE);
    }
	
	private void updateNetworkStatus(final boolean onStart) {
		new Thread(new Runnable() {
			public void run() {
				// The probe runs only when no session is active. CONNECTING is posted before the
				// blocking isServerAvailable call so the label and progress bar show while it
				// waits.
				if (!NetworkService.isAuthorized()) {
					serverStatus = SERVER_STATE_CONNECTING;
					ioHandler.sendEmptyMessage(HANDLER_UPDATE_AUTHORIZATION_BLOCK);

					// Here we can perform a long IO operation and than check if 
					// the server is available
					serverStatus = NetworkService.isServerAvailable()? SERVER_STATE_AVAILABLE : SERVER_STATE_NOT_AVAILABLE;
					ioHandler.sendEmptyMessage(HANDLER_UPDATE_AUTHORIZATION_BLOCK);

					/* On start we should try to restore an authorization state
					 * that was present in the previous application process. */
                    if (onStart) {
                        // Only the startup probe triggers the automatic login. The probe after
                        // logout passes false and leaves the user logged out.
                        ioHandler.sendEmptyMessage(HANDLER_RESTORE_AUTHORIZATION);
                    }
                }
            }
        }).start();
	}
	
	private void updateAuthorizationBlock() {
		// When authorized, the login form is hidden and the status label shows the login with the
		// logout button. Otherwise the form is shown only when the server answered as available.
		if (NetworkService.isAuthorized()) {
			authorizationBlock.setEnabled(false);
			authorizationBlock.setVisibility(View.GONE);
			authorizationStatusLabel.setTextColor(Settings.getColor(102));
			authorizationStatusLabel.setText(getString(R.string.io_dlg_server_status_authorized,
                    NetworkService.getUserLogin()));
            doLogoutButton.setEnabled(true);
            doLogoutButton.setVisibility(View.VISIBLE);
		} else {
			switch (serverStatus) {
				case SERVER_STATE_CONNECTING:
					authorizationBlock.setEnabled(false);
					authorizationBlock.setVisibility(View.GONE);
					// The progress bar is visible only while connecting. The other two states
					// switch it off.
					activateProgressBar(true);
					authorizationStatusLabel.setTextColor(Settings.getColor(Settings.COLOR_FONT1));
					authorizationStatusLabel.setText(R.string.io_dlg_server_status_connecting);
					break;
				case SERVER_STATE_AVAILABLE:
					authorizationBlock.setEnabled(true);
					authorizationBlock.setVisibility(View.VISIBLE);
					activateProgressBar(false);
					authorizationStatusLabel.setTextColor(Settings.getColor(103));
					authorizationStatusLabel.setText(R.string.io_dlg_server_status_available);
					break;
				case SERVER_STATE_NOT_AVAILABLE:
					authorizationBlock.setEnabled(false);
					authorizationBlock.setVisibility(View.GONE);
					activateProgressBar(false);
					authorizationStatusLabel.setTextColor(Settings.getColor(104));
					authorizationStatusLabel.setText(R.string.io_dlg_server_status_not_available);
					break;
			}
            doLogoutButton.setEnabled(false);
            doLogoutButton.setVisibility(View.GONE);
		}
	}
	
	
	private void activateDuplicateOption() {
		// The checkbox is hidden whenever duplicating is not allowed, so useDuplicateOption never
		// reads a stale check from an earlier mode.
		if (isDuplicateOptionAllowed()) {
			duplicateToServerOption.setEnabled(true);
			duplicateToServerOption.setVisibility(View.VISIBLE);
		} else {
			duplicateToServerOption.setEnabled(false);
			duplicateToServerOption.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Initializes window graphical components by binding them with the
	 * corresponding resources.
	 */
	private void initializeWindowComponents() {
		/* ● Graphical Elements ● */
		modeSelectionBlock 			= (LinearLayout) findViewById(R.id.io_dlg_select_mode_block);
		serverStatusBlock			= (LinearLayout) findViewById(R.id.io_dlg_server_status_block);
		authorizationBlock 			= (LinearLayout) findViewById(R.id.io_dlg_authorization_block); 
		authorizationInfoBlock		= (LinearLayout) findViewById(R.id.io_dlg_authorization_info_block);
		navigationBlock 			= (LinearLayout) findViewById(R.id.io_dlg_navigation_block);
		actionBlock 				= (LinearLayout) findViewById(R.id.io_dlg_action_block);
		readingModeSelectionBlock	= (LinearLayout) findViewById(R.id.io_dlg_reading_mode_selector);
        chatHistoryBlock            = (LinearLayout) findViewById(R.id.io_dlg_chat_history_block);
        contactBlock                = (LinearLayout) findViewById(R.id.io_dlg_contact_block);
        contactDataBlock            = (LinearLayout) findViewById(R.id.io_dlg_contact_data_block);
        accountInProgressBlock      = (LinearLayout) findViewById(R.id.io_dlg_account_in_progress_block);
        pendingContactRequestBlock  = (LinearLayout) findViewById(R.id.io_dlg_pending_contact_request_block);
        attachModeSelectionBlock    = (LinearLayout) findViewById(R.id.io_dlg_document_attach_mode_selection_block);
        cancelAttachButtonBlock     = (LinearLayout) findViewById(R.id.io_dlg_cancel_attach_button_block);

		
		Button writeButton = (Button) findViewById(R.id.io_dlg_write_session_button);
		writeButton.setOnClickListener(this);
		
		Button playButton = (Button) findViewById(R.id.io_dlg_play_session_button);
		playButton.setOnClickListener(this);

        Button chatButton = (Button) findViewById(R.id.io_dlg_chat_button);
        chatButton.setOnClickListener(this);
		
		authorizationStatusLabel = (TextView) findViewById(R.id.io_dlg_authorization_status);
		authorizationInfoButton = (Button) findViewById(R.id.io_dlg_authorization_info_button);
		authorizationInfoButton.setOnClickListener(this);
		
		ImageButton authorizationInfoHideButton = (ImageButton) findViewById(R.id.io_dlg_authorization_info_hide_button);
		authorizationInfoHideButton.setOnClickListener(this);
		
		Button doLoginButton = (Button) findViewById(R.id.io_dlg_do_login_button);
		doLoginButton.setOnClickListener(this);

        doLogoutButton = (ImageButton) findViewById(R.id.io_dlg_do_logout_button);
        doLogoutButton.setOnClickListener(this);

		loginField = (EditText) findViewById(R.id.io_dlg_login_edit);
		passwordField = (EditText) findViewById(R.id.io_dlg_password_edit);
		TextView homePageLink = (TextView) findViewById(R.id.io_dlg_website_sign_up_link);
		homePageLink.setOnClickListener(this);
		
		networkTaskIndicator = (ProgressBar) findViewById(R.id.io_dlg_progress_indicator);
		networkTaskIndicator.setVisibility(View.GONE);
		
		folderContents = (ListView) findViewById(R.id.io_dlg_folder_content);
		folderContents.setOnItemClickListener(this);
		// getFilesDir is the folder that openFileOutput, openFileInput and deleteFile use, so the
		// list shows exactly the files those calls can reach.
		applicationFolder = getFilesDir();
		updateFolderContentList(applicationFolder.list());
		
		duplicateToServerOption = (CheckBox) findViewById(R.id.io_dlg_duplicate_to_server);
		
		generalInputField = (EditText) findViewById(R.id.io_dlg_general_input);
		generalActionButton = (Button) findViewById(R.id.io_dlg_general_action);
		generalActionButton.setOnClickListener(this);
		
		overwriteMode = (RadioButton) findViewById(R.id.io_dlg_reading_mode_overwrite);
		// Overwrite is the default read mode, so a replay clears DataBase unless the user picks
		// another mode.
		overwriteMode.setChecked(true);

		RadioGroup workingMode = (RadioGroup) findViewById(R.id.io_dlg_working_mode_selector);
		workingMode.setOnCheckedChangeListener(this);

		localHostMode = (RadioButton) findViewById(R.id.io_dlg_navigation_mode_local);
		// Local storage is the default location, which also means the duplicate option starts
		// hidden until write mode and a login both apply.
		localHostMode.setChecked(true);
		
		Button deleteButton = (Button) findViewById(R.id.io_dlg_delete_document);
		deleteButton.setOnClickListener(this);

		contactSelector = (Spinner) findViewById(R.id.io_dlg_contact_selector);
        contactSelector.setOnItemSelectedListener(this);

		Button addContactButton = (Button) findViewById(R.id.io_dlg_add_contact_button);
		addContactButton.setOnClickListener(this);

        cancelContactButton = (Button) findViewById(R.id.io_dlg_cancel_contact_button);
        cancelContactButton.setOnClickListener(this);

        contactSearchingStatusLabel = (TextView) findViewById(R.id.io_dlg_contact_search_block_label);

        nameToSearchField = (EditText) findViewById(R.id.io_dlg_username_to_search);
        searchNewContactButton = (Button) findViewById(R.id.io_dlg_search_contact_button);
        searchNewContactButton.setOnClickListener(this);

        accountDataUserNameLabel = (TextView) findViewById(R.id.io_dlg_account_in_progress_username);
        accountDataCityLabel = (TextView) findViewById(R.id.io_dlg_account_data_city_info);
        accountDataOrganizationLabel = (TextView) findViewById(R.id.io_dlg_account_data_organization_info);
        requestNewContactButton = (Button) findViewById(R.id.io_dlg_request_contact_button);
        requestNewContactButton.setOnClickListener(this);

        pendingContactSelector = (MultiTouchSpinner) findViewById(R.id.io_dlg_pending_contact_selector);
        pendingContactSelector.setOnItemSelectedListener(this);

        confirmContactButton = (Button) findViewById(R.id.io_dlg_confirm_contact_button);
        confirmContactButton.setOnClickListener(this);

        ignoreContactButton = (Button) findViewById(R.id.io_dlg_ignore_contact_button);
        ignoreContactButton.setOnClickListener(this);

        numElementsToShowSelector = (Spinner) findViewById(R.id.io_dlg_num_items_to_show_selector);
        // keySet of the LinkedHashMap keeps insertion order, so the options appear from the
        // smallest count to "show all".
        Set<String> optionSet = numElementsToShowOptions.keySet();
        ArrayList<String> optionList = new ArrayList<String>();
        for (String key : optionSet) {
            optionList.add(key);
        }
        ArrayAdapter<String> options = new ArrayAdapter<String>(this, R.layout.basic_spinner_item_01, optionList);
        options.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
        numElementsToShowSelector.setAdapter(options);
        numElementsToShowSelector.setOnItemSelectedListener(this);

        chatHistoryPanel = (GridView) findViewById(R.id.io_dlg_chat_history_panel);

        attachDocumentButton = (Button) findViewById(R.id.io_dlg_attach_document_button);
        attachDocumentButton.setOnClickListener(this);
        removeAttachedButton = (ImageButton) findViewById(R.id.io_dlg_remove_attached_button);
        removeAttachedButton.setOnClickListener(this);
        attachedDocumentLabel = (TextView) findViewById(R.id.io_dlg_attached_document_name_label);

        RadioGroup attachModeSelector = (RadioGroup) findViewById(R.id.io_dlg_document_attach_mode_selector);
        attachModeSelector.setOnCheckedChangeListener(this);
        attachCurrentMode = (RadioButton) findViewById(R.id.io_dlg_document_attach_mode_local);
        // Attaching the current document is the default, which is why the navigation block starts
        // invisible in the attach picker.
        attachCurrentMode.setChecked(true);

        Button cancelDocumentAttachButton = (Button) findViewById(R.id.io_dlg_cancel_attach_document);
        cancelDocumentAttachButton.setOnClickListener(this);
	}

	/** Processes on the UI thread the messages sent by the background tasks. */
	private static class IOTaskHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep a destroyed activity in memory.
		 */
		private WeakReference<Activity> activity;

		IOTaskHandler(Activity activity) {
			this.activity = new WeakReference<Activity>(activity);
		}

        @SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			String[] extra;
			
			// Messages posted after the activity was collected are ignored.
			IODialogPanel panel = (IODialogPanel) activity.get();
			if (panel == null) {
				return;
			}
			switch (msg.what) {
				case HANDLER_TOAST:
					Toast.makeText(panel, msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case HANDLER_UPDATE_WINDOW_COMPONENTS:
					panel.updateWindowComponents();
					break;
				case HANDLER_SET_PARAMS:
					// The component locations are returned as the activity result with RESULT_OK
					// under the "parameters" key. A later session write replaces this with
					// RESULT_CANCELED.
					Intent data = new Intent();
					extra = (String[]) msg.obj;
					data.putExtra("parameters", extra);
					panel.setResult(RESULT_OK, data);
					break;
				case HANDLER_PROGRESS_BAR_ACTIVATE:
					panel.activateProgressBar(true);
					break;
				case HANDLER_PROGRESS_BAR_DEACTIVATE:
					panel.activateProgressBar(false);
					break;
				case HANDLER_UPDATE_SERVER_FOLDER_CONTENT:
					// The static cache is updated before the redraw. updateServerFolderContent
					// then shows it only if server mode is still selected.
					IODialogPanel.serverContents = (String[]) msg.obj;
					panel.updateServerFolderContent();
					break;
				case HANDLER_UPDATE_AUTHORIZATION_BLOCK:
					panel.updateAuthorizationBlock();
					break;
				case HANDLER_UPDATE_DUPLICATE_OPTION:
					panel.activateDuplicateOption();
					break;
				case HANDLER_UPDATE_CONTACT_LIST:
					IODialogPanel.contacts = (String[]) msg.obj;
					panel.updateContactList(IODialogPanel.contacts);
					break;
				case HANDLER_SETUP_USER_ACCOUNT_PANEL:
					HashMap accountInfo = (HashMap) msg.obj;
				    panel.setupAccountPanel(accountInfo);
                    // A found account moves the search block to FOUND, which offers the request
                    // button.
                    panel.contactSearchingStatus = CONTACT_SEARCHING_STATUS_FOUND;
                    panel.showContactSearchingBlock(true);
					break;
				case HANDLER_SHOW_INVALID_ACCOUNT_ERROR:
                    panel.contactSearchingStatus = CONTACT_SEARCHING_STATUS_NOT_FOUND;
                    panel.showContactSearchingBlock(true);
					break;
                case HANDLER_SHOW_NEW_CONTACT_REQUEST_MESSAGE:
                    String userName = (String) msg.obj;
                    String message = panel.getString(R.string.io_dlg_new_contact_request_message, userName);
                    Toast.makeText(panel, message, Toast.LENGTH_LONG).show();
                    panel.nameToSearchField.setText("");
                    panel.contactSearchingStatus = CONTACT_SEARCHING_STATUS_REQUEST;
                    panel.showContactSearchingBlock(true);
                    break;
                case HANDLER_UPDATE_PENDING_CONTACT_LIST:
                    LinkedList<HashMap<String,String>> requests = (LinkedList<HashMap<String,String>>) msg.obj;
                    panel.updatePendingContactList(requests);
                    break;
                case HANDLER_FINALIZE_PENDING_CONTACT_RESPONSE:
                    String contactLogin = (String) msg.obj;
                    // arg1 of 1 means confirmed; any other value is treated as ignored.
                    boolean isConfirmed = (msg.arg1 == 1)? true : false;
                    panel.finalizeContactResponse(contactLogin, isConfirmed);
                    break;
                case HANDLER_UPDATE_CHAT_HISTORY:
                    panel.updateChatHistory();
                    break;
                case HANDLER_RESTORE_AUTHORIZATION:
                    panel.restoreAuthorization();
                    break;
                case HANDLER_UPDATE_CHAT_HISTORY_ITEMS:
                    SingleChatMessage[] history = (SingleChatMessage[]) msg.obj;
                    panel.setupChatHistoryItems(history);
                    break;
                case HANDLER_ATTACH_DOCUMENT:
                    String fileName = (String) msg.obj;
                    panel.finalizeDocumentAttach(fileName);
                    break;
			}
		}
	}

    /**
     * A thread for controlling server events.
     */
    static class ServerListener extends Thread {
        /**
         * A single static instance. Its constructor starts the thread at once, and as a daemon
         * thread it does not keep the process alive.
         */
        private static ServerListener serverListener;
        private WeakReference<Context> contextRef;
        private Handler guiHandler;
        /**
         * Cleared by stopListener from another thread, so it is volatile and the loop sees the
         * change on its next check.
         */
        private volatile boolean onDemand;

        private ServerListener(Context context, Handler guiHandler) {
            this.contextRef = new WeakReference<Context>(context);
            this.guiHandler = guiHandler;
            this.onDemand = true;
            this.setDaemon(true);
            this.start();
        }

        /**
         * Stops the server event listener if it is already running and than starts a new one.
         *
         * @param context This parameter is required to have an access to the audio recourses
         * @param guiHandler This parameter is required to communicate with the GUI
         */
        static void restart(Context context, Handler guiHandler) {
            // The old listener is stopped and joined before the new one starts, so restart never
            // leaves two polling loops running.
            if (isAlreadyRunning()) {
                stopListener();
            }
            serverListener = new ServerListener(context, guiHandler);
        }

        private static boolean isAlreadyRunning() {
            return ((serverListener != null) && serverListener.isAlive());
        }

        public void run() {
            // Polls once per second. -1 means nothing new; 1 refreshes chat history, 2 reloads
            // pending requests, 3 reloads contacts. Any code other than -1 plays the sound, even
            // an unlisted code or one whose reload failed.
            while (onDemand) {
                int messageCode = NetworkService.checkForNewServerMessages();
                if (messageCode != -1) {
                    // A request fails when the connection breaks or the user logs out meanwhile.
                    try {
                        switch (messageCode) {
                            case 1:
                                guiHandler.sendEmptyMessage(HANDLER_UPDATE_CHAT_HISTORY);
                                break;
                            case 2:
                                LinkedList<HashMap<String,String>> requests = NetworkService.getNewContactRequests();
                                ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_UPDATE_PENDING_CONTACT_LIST, 0, 0, requests));
                                break;
                            case 3:
                                String[] contacts = NetworkService.getContactList();
                                ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_UPDATE_CONTACT_LIST, 0, 0, contacts));
                                break;
                        }
                    } catch (RuntimeException exc) {
                        ioHandler.sendMessage(ioHandler.obtainMessage(HANDLER_TOAST, 0, 0, exc.getMessage()));
                    }
                    playNotificationSound();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Runs before join in stopListener returns, so it cannot overwrite the new instance
            // that restart assigns afterwards.
            serverListener = null;
        }

        private void playNotificationSound() {
            // MediaPlayer.create returns null when the sound cannot be prepared, in which case
            // nothing plays. Otherwise the player releases itself when playback completes.
            MediaPlayer mPlayer = MediaPlayer.create(contextRef.get().getApplicationContext(), R.raw.notification01);
            if (mPlayer != null) {
                mPlayer.setOnCompletionListener(MediaPlayer::release);
                mPlayer.start();
            }
        }

        /**
         * Sets the <i>onDemand</i> flag to <b>false</b> forcing the listener
         * thread to finish execution.
         */
        static void stopListener() {
            // Clears the loop flag and waits for the thread to finish. An interrupted wait is
            // ignored, and the method then returns without further waiting.
            if (isAlreadyRunning()) {
                serverListener.onDemand = false;
                try {
                    serverListener.join();
                } catch (InterruptedException e) {}
            }
        }
    }

    // Opens the given document content in the text viewer
    void sendDocumentToReader(String[] documentContent) {
        // The document lines are passed to DysolveTextViewer under DYSOLVE_DOCUMENT_CONTENT.
        final Intent intent = new Intent(this, DysolveTextViewer.class);
        intent.putExtra(DYSOLVE_DOCUMENT_CONTENT, documentContent);
        startActivity(intent);
    }

    static final String DYSOLVE_DOCUMENT_CONTENT = "dysolve_document_content";
	/**
	 * Captions for the general action button. updateWindowComponents sets them, and its
	 * no-argument variant reads the current caption back from the button.
	 */
	private static final String ACTION_ATTACH = "ATTACH";
	private static final String ACTION_WRITE = "WRITE";
	private static final String ACTION_PLAY = "PLAY";
	private static final String ACTION_SEND = "SEND";
}
