/*
 * Tests drive IODialogPanel through its buttons and inputs against a StandInServer that is built
 * fresh before each test and closed after it. Some tests set up accounts and contacts first by
 * calling NetworkService directly. Each step then waits on the main looper for a toast, a status
 * text or an adapter's contents. The helpers are used in a fixed order: open waits for the
 * authorization block, login only fills and submits the form, and loginAs waits until the login
 * task has settled. Because one connection serves the whole process, tests switch users on the
 * same panel by logging out and then logging in again.
 */
package com.jalrero.dysolve;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrero.dysolve.core.billing.BillingService;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.inet.NetworkService;
import com.jalrero.dysolve.session.gui.IODialogPanel;
import com.jalrero.dysolve.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jalrero.dysolve.AppDriver.click;
import static com.jalrero.dysolve.SessionsTest.openSessions;
import static com.jalrero.dysolve.SessionsTest.type;
import static com.jalrero.dysolve.SessionsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * The document/chat and validation servers through IODialogPanel, with the stand-in started on
 * 127.0.0.1. The client keeps one connection per process, so two users take turns.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * Reassigned by the test that restarts the server, so the teardown always closes the instance
     * that is current at the end.
     */
    private StandInServer server;
    /**
     * Stays null in tests that never open the panel, which is why the teardown checks it.
     */
    private ActivityController<IODialogPanel> controller;

    @Before
    public void startServer() throws Exception {
        // Each account uses the password "secret" that the tests log in with; a third account lets
        // two users have pending requests to bob at the same time.
        server = new StandInServer("alice:secret:Riga:Acme", "bob:secret:Oslo:Initech", "carol:secret:Bern:Globex");
    }

    /** Leaving the screen logs its user out; the server closes only after that. */
    @After
    public void stopServer() {
        // The isDestroyed check keeps the teardown from running the lifecycle again on a panel
        // that has already been destroyed.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Tests that authorize through NetworkService alone still hold a session here; logging it
        // out leaves the next test unauthorized.
        if (NetworkService.isRunning()) {
            NetworkService.logout();
        }
        server.close();
    }

    /** Opens Sessions from the frame in the given mode, once the server shows as available. */
    private IODialogPanel open(MainFrame frame, int mode) throws InterruptedException {
        controller = openSessions(frame);
        IODialogPanel panel = controller.get();
        // mode is the id of a mode button, such as play, write or chat, which is clicked as a
        // view.
        click(panel, mode);
        // waitFor pumps the looper for up to ten seconds and fails by assertion if the block never
        // appears.
        waitFor(() -> panel.findViewById(R.id.io_dlg_authorization_block).isShown());
        return panel;
    }

    /**
     * Does not wait for the answer; callers wait for either the refusal toast or the authorized
     * status.
     */
    private static void login(IODialogPanel panel, String user, String password) {
        type(panel, R.id.io_dlg_login_edit, user);
        type(panel, R.id.io_dlg_password_edit, password);
        click(panel, R.id.io_dlg_do_login_button);
    }

    /**
     * The status shows the user while the login task still loads the folder and the contacts;
     * a step taken before its progress indicator goes would race those updates.
     */
    private static void loginAs(IODialogPanel panel, String user) throws InterruptedException {
        login(panel, user, "secret");
        // Both conditions must hold in the same check, so a status that is shown early does not
        // end the wait.
        waitFor(() -> text(panel.findViewById(R.id.io_dlg_authorization_status)).equals("Authorized as " + user)
                && panel.findViewById(R.id.io_dlg_progress_indicator).getVisibility() == View.GONE);
    }

    private static void logout(IODialogPanel panel) throws InterruptedException {
        click(panel, R.id.io_dlg_do_logout_button);
        waitFor(() -> panel.findViewById(R.id.io_dlg_authorization_block).isShown());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Returns an empty list while the view has no adapter, so a check for an empty list also
     * passes before anything has loaded.
     */
    private static List<Object> items(IODialogPanel panel, int id) {
        List<Object> items = new ArrayList<>();
        Adapter adapter = ((AdapterView<?>) panel.findViewById(id)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void loginWithAWrongPasswordIsRefusedWithTheServersMessageAndARightOneLogsIn() throws Exception {
        IODialogPanel panel = open(AppDriver.start(), R.id.io_dlg_play_session_button);
        // The server rejects the wrong password; its message reaches the user as a toast.
        login(panel, "alice", "wrong-password");
        waitFor(() -> ShadowToast.showedToast("wrong login or password!"));
        // Checked only after the toast has appeared, so the refusal has already been handled.
        assertFalse(NetworkService.isAuthorized());
        loginAs(panel, "alice");
    }

    @Test
    public void documentWrittenToTheServerListsPlaysAndDeletes() throws Exception {
        MainFrame frame = AppDriver.start();
        // Gives the session one action, which becomes the content of the document written to the
        // server.
        AppDriver.enter(frame, "a = 2");
        IODialogPanel panel = open(frame, R.id.io_dlg_write_session_button);
        loginAs(panel, "alice");
        // Switches the folder list to the server, so the write goes there and the list shows
        // server documents.
        click(panel, R.id.io_dlg_navigation_mode_server);
        type(panel, R.id.io_dlg_general_input, "sheet1");
        click(panel, R.id.io_dlg_general_action);
        waitFor(() -> items(panel, R.id.io_dlg_folder_content).equals(Arrays.asList("sheet1")));

        // Empties the local history so that the history checked after playing can only come from
        // the server document.
        DataBase.clearDataBase();
        click(panel, R.id.io_dlg_play_session_button);
        // The input is cleared, so the document is chosen by clicking it in the list rather than
        // by name.
        type(panel, R.id.io_dlg_general_input, "");
        ListView list = (ListView) panel.findViewById(R.id.io_dlg_folder_content);
        // Position 0 is sheet1, the only entry that the write produced.
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(panel, R.id.io_dlg_general_action);
        waitFor(() -> ShadowToast.showedToast("sheet1 was executed!"));
        assertArrayEquals(new String[] {"a = 2"}, DataBase.getActionHistory());

        // Deleting works by the typed name; the wait ends when the refreshed folder list is empty.
        type(panel, R.id.io_dlg_general_input, "sheet1");
        click(panel, R.id.io_dlg_delete_document);
        waitFor(() -> items(panel, R.id.io_dlg_folder_content).isEmpty());
    }

    @Test
    public void contactRequestIsConfirmedAndBothContactListsShowIt() throws Exception {
        IODialogPanel panel = open(AppDriver.start(), R.id.io_dlg_chat_button);
        loginAs(panel, "alice");
        click(panel, R.id.io_dlg_add_contact_button);
        type(panel, R.id.io_dlg_username_to_search, "bob");
        click(panel, R.id.io_dlg_search_contact_button);
        waitFor(() -> panel.findViewById(R.id.io_dlg_request_contact_button).isShown());
        click(panel, R.id.io_dlg_request_contact_button);
        waitFor(() -> ShadowToast.showedToast("Contact request sent to bob."));
        // Alice must leave before bob can log in, since there is one connection.
        logout(panel);

        loginAs(panel, "bob");
        // The confirm button appears for a pending request, and the label names the user who made
        // it.
        waitFor(() -> panel.findViewById(R.id.io_dlg_confirm_contact_button).isShown());
        assertEquals("alice", text(panel.findViewById(R.id.io_dlg_account_in_progress_username)));
        click(panel, R.id.io_dlg_confirm_contact_button);
        // the chat history with the new contact loads as well; wait for it before logging out
        waitFor(() -> items(panel, R.id.io_dlg_contact_selector).equals(Arrays.asList("alice"))
                && ((AdapterView<?>) panel.findViewById(R.id.io_dlg_chat_history_panel)).getAdapter() != null);
        logout(panel);

        // After alice logs in again, the confirmation shows from her side as well.
        loginAs(panel, "alice");
        waitFor(() -> items(panel, R.id.io_dlg_contact_selector).equals(Arrays.asList("bob")));
    }

    @Test
    public void contactConfirmedTwiceInARowKeepsTheOtherPendingRequest() throws Exception {
        // Gives bob two pending requests, from alice and carol, without using the panel.
        for (String user : new String[] {"alice", "carol"}) {
            NetworkService.authorize(user, "secret");
            NetworkService.requestNewContact("bob");
            NetworkService.logout();
        }
        IODialogPanel panel = open(AppDriver.start(), R.id.io_dlg_chat_button);
        loginAs(panel, "bob");
        waitFor(() -> panel.findViewById(R.id.io_dlg_confirm_contact_button).isShown());
        // a double tap: both answers name alice before the first one is shown
        panel.findViewById(R.id.io_dlg_confirm_contact_button).performClick();
        panel.findViewById(R.id.io_dlg_confirm_contact_button).performClick();
        // Expected outcome: the second confirm is refused with the server's message, carol stays
        // pending, and only alice becomes a contact.
        waitFor(() -> ShadowToast.showedToast("alice has not asked to become your contact!")
                && items(panel, R.id.io_dlg_pending_contact_selector).equals(Arrays.asList("carol"))
                && items(panel, R.id.io_dlg_contact_selector).equals(Arrays.asList("alice")));
        // The request in progress moves on to the one still pending.
        assertEquals("carol", text(panel.findViewById(R.id.io_dlg_account_in_progress_username)));
    }

    @Test
    public void messageWithADocumentReachesTheOtherUserShowsInTheHistoryAndItsDocumentExecutes() throws Exception {
        // Makes alice and bob contacts through NetworkService, so the chat can start right away.
        NetworkService.authorize("alice", "secret");
        NetworkService.requestNewContact("bob");
        NetworkService.logout();
        NetworkService.authorize("bob", "secret");
        NetworkService.responseNewContact("alice", true);
        NetworkService.logout();

        MainFrame frame = AppDriver.start();
        AppDriver.enter(frame, "a = 2");
        IODialogPanel panel = open(frame, R.id.io_dlg_chat_button);
        loginAs(panel, "alice");
        AdapterView<?> history = (AdapterView<?>) panel.findViewById(R.id.io_dlg_chat_history_panel);
        // A set adapter means the chat history has loaded.
        waitFor(() -> history.getAdapter() != null);
        click(panel, R.id.io_dlg_attach_document_button);
        type(panel, R.id.io_dlg_general_input, "sheet1");
        click(panel, R.id.io_dlg_general_action);
        // The label shows the attached document's name once the attachment has been taken.
        waitFor(() -> text(panel.findViewById(R.id.io_dlg_attached_document_name_label)).equals("sheet1"));
        type(panel, R.id.io_dlg_general_input, "hello");
        click(panel, R.id.io_dlg_general_action);
        // The sent message appears as the single history entry.
        waitFor(() -> history.getAdapter().getCount() == 1);
        logout(panel);

        // Cleared so that executing on bob's side must restore the action from the attached
        // document.
        DataBase.clearDataBase();
        // Kept so the next wait can tell that bob's history has replaced alice's adapter.
        Adapter alices = history.getAdapter();
        loginAs(panel, "bob");
        waitFor(() -> history.getAdapter() != alices && history.getChildCount() == 1);
        View message = history.getChildAt(0);
        // Joins username, message and file name with spaces: "alice" + "hello" + "sheet1" gives
        // "alice: hello sheet1".
        assertEquals("alice: hello sheet1", text(message.findViewById(R.id.io_dlg_chat_item_username)) + " "
                + text(message.findViewById(R.id.io_dlg_chat_item_message_wrapper)) + " "
                + text(message.findViewById(R.id.io_dlg_chat_item_filename)));
        message.findViewById(R.id.io_dlg_chat_item_execute_button).performClick();
        // Lets the confirmation dialog that the execute button posted appear.
        AppDriver.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button accepts the execution; the toast and the history then show that the
        // document ran.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("sheet1 was executed!"));
        assertArrayEquals(new String[] {"a = 2"}, DataBase.getActionHistory());
    }

    /**
     * The stand-in closes every connection when it stops: a request then fails at once, and the
     * user logs in again once it is back.
     */
    @Test(timeout = 60000)
    public void requestAfterTheServerStoppedFailsAndTheUserLogsInAgainOnceItIsBack() throws Exception {
        NetworkService.authorize("alice", "secret");
        // Closes the server while the authorized session still holds its connection.
        server.close();
        try {
            NetworkService.getServerFolderContent();
            fail("the request succeeded with the server stopped");
        } catch (RuntimeException refusal) {
            // The failure surfaces as a RuntimeException carrying this message.
            assertEquals("DYsolve server is not available!", refusal.getMessage());
        }
        try {
            NetworkService.logout();
        } catch (RuntimeException closing) {
            // a request the broken connection did not take may still fail to close
        }
        // The new instance goes into the field, so the teardown closes it.
        server = new StandInServer("alice:secret:Riga:Acme");
        NetworkService.authorize("alice", "secret");
        // The restarted server holds no documents for alice, so the folder is empty.
        assertEquals(0, NetworkService.getServerFolderContent().length);
    }

    @Test
    public void purchaseSentToValidationIsRefused() {
        try {
            // The validation call is expected to throw rather than return.
            BillingService.validateManagedPurchase("com.jalrero.dysolve", "dysolve_free_upgrade_001_dynamic_data", "token", 0L);
            fail("the purchase was accepted");
        } catch (RuntimeException refusal) {
            assertEquals("Purchase was not validated: this stand-in validation server refuses every purchase.",
                    refusal.getMessage());
        }
    }
}
