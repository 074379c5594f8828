package com.jalrero.dysolve.session.gui;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalrero.dysolve.MainFrame;
import com.jalrero.dysolve.R;

import java.util.HashMap;

/**
 * Owns the default layout view and the special keyboard views inside the keyboard panel, and
 * switches between them by keyboard ID.
 */
public class KeyboardManager {

    //region Constants

	/**
	 * Keyboard IDs of default English keyboard layout
	 */
	private static final int DEFAULT_EN = 1;
	/**
	 * Keyboard ID of default English keyboard layout with Caps Lock on
	 */
	private static final int DEFAULT_EN_CAPS_LOCK = 2;
	/**
	 * Keyboard ID of default Russian keyboard layout
	 */
	private static final int DEFAULT_RU = 3;
	/**
	 * Keyboard ID of default Russian keyboard layout with Caps Lock on
	 */
	private static final int DEFAULT_RU_CAPS_LOCK = 4;

	/**
	 * Keyboard IDs of special keyboards
	 */
	static final int NONE = 0;
	public static final int TOOL_MENU = 5;
	static final int GREEK = 6;
	static final int VIEW_FUNCTIONS = 7;
	static final int MANAGE_VARIABLES = 8;
	static final int MANAGE_FUNCTIONS = 9;
	static final int MANAGE_VECTORS = 10;
	static final int MANAGE_MATRICES = 11;
	static final int TEMPLATE_LIBRARY = 12;
	static final int MANAGE_INTEGRALS = 13;
	static final int MANAGE_LIMITS = 14;

	//endregion

    // region Class fields

    /**
     * Saves two-dimensional default keyboard layout to be displayed
     */
    private static int lastDefaultKeyboardID = DEFAULT_EN;

    /**
     * Static, so the value is shared by every instance and is not reset when a new manager is
     * constructed.
     */
    private static int activeKeyboardID = DEFAULT_EN;

    private MainFrame mainFrame;

    /**
     * Helps to interact with different fields and panels
     */
    private EditText commandLine;
    private LinearLayout keyboardPanel;

    private DisplayMetrics displayMetrics;

    /**
     * Keyboard which is used for typing on any alphanumeric instance
     */
    private KeyboardView keyboardWrapper;
    /**
     * Allows to store default English and Russian keyboard layouts
     */
    private HashMap<Integer, DefaultKeyboard> defaultKeyboardStorage;
    /**
     * Allows to store all views for special keyboards
     */
    private HashMap<Integer, View> specialKeyboardStorage;

    // endregion

    // region Initialize

    public KeyboardManager(MainFrame mainFrame){

        this.mainFrame = mainFrame;
        commandLine = (EditText) mainFrame.findViewById(R.id.main_frame_command_input_field);
        keyboardPanel = (LinearLayout) mainFrame.findViewById(R.id.main_frame_keyboard_panel);
        keyboardWrapper = (KeyboardView) mainFrame.findViewById(R.id.main_frame_default_keyboard_wrapper);

        // Order matters: display metrics must be read before the default layouts are built from
        // scaledDensity and heightPixels. Special keyboards must be stored before the command line
        // listeners can call hideKeyboard, which iterates over that storage.
        requestDisplayParameters();
        setupDefaultKeyboard();
        setupSpecialKeyboards();
        setupCommandLine();
    }

	/**
	 * Prepares screen model for displaying
	 */
	private void requestDisplayParameters(){
        displayMetrics = mainFrame.getResources().getDisplayMetrics();
    }

    /**
     * Prepares keyboards for displaying
     */
	private void setupSpecialKeyboards(){

        specialKeyboardStorage = new HashMap<>();

        setupToolMenuKeyboard();
        setupGreekKeyboard();
        setupFunctionViewKeyboard();
        setupTemplateLibraryKeyboard();
        setupIntegralManageKeyboard();
        setupLimitManageKeyboard();
        setupVariableManageKeyboard();
        setupFunctionManageKeyboard();
        setupVectorManageKeyboard();
        setupMatrixManageKeyboard();
    }

    /**
     * Prepares user input field model
     */
    private void setupCommandLine(){

        /* Setting up custom Key Listener for Command Line, so special keyboards displays adequate */

        final EditText commandLine = (EditText) mainFrame.findViewById(R.id.main_frame_command_input_field);

        // Each handler hides the system soft keyboard before showing or hiding the custom one.
        // Gaining focus opens the active keyboard. Losing it hides them all, unless the focus
        // went to a field inside the keyboard panel.
        commandLine.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) mainFrame.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (hasFocus) {
                    showKeyboard(view);
                } else if (!keyboardPanel.hasFocus()) {
                    hideKeyboard();
                }
            }
        });

        commandLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) mainFrame.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                showKeyboard(view);
            }
        });

        // Hides the system keyboard, then passes the event to the field's own onTouchEvent so
        // cursor placement and clicks still work. Returning true stops the normal dispatch from
        // handling the same event a second time.
        commandLine.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) mainFrame.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.onTouchEvent(event);
                return true;
            }
        });

    }

    /**
     * Prepares two-dimensional keyboards for displaying by request
     */
    private void initDefaultKeyboard(){

        // The four default layouts are keyed by their IDs. The Caps Lock and language switches
        // look layouts up here.
        defaultKeyboardStorage = new HashMap<>();

        defaultKeyboardStorage.put(DEFAULT_EN, new DefaultKeyboard(mainFrame,
                R.layout.dysolve_keyboard_en, displayMetrics.scaledDensity));
        defaultKeyboardStorage.put(DEFAULT_EN_CAPS_LOCK, new DefaultKeyboard(mainFrame,
                R.layout.dysolve_keyboard_en_caps_on, displayMetrics.scaledDensity));
        defaultKeyboardStorage.put(DEFAULT_RU, new DefaultKeyboard(mainFrame,
                R.layout.dysolve_keyboard_ru, displayMetrics.scaledDensity));
        defaultKeyboardStorage.put(DEFAULT_RU_CAPS_LOCK, new DefaultKeyboard(mainFrame,
                R.layout.dysolve_keyboard_ru_caps_on, displayMetrics.scaledDensity));

        // Every layout is fitted to the full screen height in pixels, not to the panel height.
        int screenHeight = displayMetrics.heightPixels;
        for (DefaultKeyboard keyboard : defaultKeyboardStorage.values()) {
            keyboard.adjustKeyMetrics(screenHeight);
        }

    }

	private void setupDefaultKeyboard(){

        initDefaultKeyboard();
        // Starts on the English layout in lower case, as the new processor's caps state does.
        // activeKeyboardID is static, so it is set back to match when MainFrame is created again.
        activeKeyboardID = DEFAULT_EN;
        keyboardWrapper.setKeyboard(defaultKeyboardStorage.get(DEFAULT_EN));
        keyboardWrapper.invalidateAllKeys();

        keyboardWrapper.setOnKeyboardActionListener(new DysolveKeyboardProcessor(this, mainFrame));

        // Keeps the system soft keyboard from opening when the window gains focus.
        mainFrame.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

	/**
	 * Inflates custom keyboards as views and puts them into special keyboard storage
	 */
	private void setupToolMenuKeyboard(){

        // Unlike the other special keyboards, this one is added without explicit layout
        // parameters, so the panel's defaults apply.
        View toolMenu = ToolMenuKeyboard.getInstanceView(this, mainFrame, keyboardPanel);
        keyboardPanel.addView(toolMenu);

        toolMenu.setVisibility(View.GONE); // to avoid diplaying before key pressing
        toolMenu.setEnabled(false); // to avoid processing user inputs even if is invisible

        // Stored under its ID so showKeyboard can find it by activeKeyboardID and hideKeyboard can
        // hide it with the rest.
        specialKeyboardStorage.put(TOOL_MENU, toolMenu);
    }

    private void setupGreekKeyboard(){

        View greekKeyboard = GreekKeyboard.getInstanceView(this, mainFrame);
        keyboardPanel.addView(greekKeyboard, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        greekKeyboard.setVisibility(View.GONE); // to avoid diplaying before key pressing
        greekKeyboard.setEnabled(false); // to avoid processing user inputs even if is invisible

        specialKeyboardStorage.put(GREEK, greekKeyboard);
    }

    private void setupFunctionViewKeyboard(){

        View functionViewer = FunctionViewKeyboard.getInstanceView(this, mainFrame, keyboardPanel);
        keyboardPanel.addView(functionViewer, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));;

        functionViewer.setVisibility(View.GONE); // to avoid diplaying before key pressing
        functionViewer.setEnabled(false); // to avoid processing user inputs even if is invisible

        specialKeyboardStorage.put(VIEW_FUNCTIONS, functionViewer);
    }

    private void setupIntegralManageKeyboard(){

        View integralManager = IntegralCreatingKeyboard.getInstanceView(this, mainFrame, keyboardPanel);
        keyboardPanel.addView(integralManager, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));;

        integralManager.setVisibility(View.GONE); // to avoid diplaying before key pressing
        integralManager.setEnabled(false); // to avoid processing user inputs even if is invisible

        specialKeyboardStorage.put(MANAGE_INTEGRALS, integralManager);
    }

    private void setupLimitManageKeyboard(){

        View limitManager = LimitCreatingKeyboard.getInstanceView(this, mainFrame, keyboardPanel);
        keyboardPanel.addView(limitManager, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));;

        limitManager.setVisibility(View.GONE); // to avoid diplaying before key pressing
        limitManager.setEnabled(false); // to avoid processing user inputs even if is invisible

        specialKeyboardStorage.put(MANAGE_LIMITS, limitManager);
    }

    private void setupVariableManageKeyboard(){

        View variableManager = VariableCreatingKeyboard.getInstanceView(this, mainFrame, keyboardPanel);
        keyboardPanel.addView(variableManager, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));;

        variableManager.setVisibility(View.GONE); // to avoid diplaying before key pressing
        variableManager.setEnabled(false); // to avoid processing user inputs even if is invisible

        specialKeyboardStorage.put(MANAGE_VARIABLES, variableManager);
    }

    private void setupFunctionManageKeyboard(){

        View functionManager = FunctionCreatingKeyboard.getInstanceView(this, mainFrame, keyboardPanel);
        keyboardPanel.addView(functionManager, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));;

        functionManager.setVisibility(View.GONE); // to avoid diplaying before key pressing
        functionManager.setEnabled(false); // to avoid processing user inputs even if is invisible

        specialKeyboardStorage.put(MANAGE_FUNCTIONS, functionManager);
    }

    private void setupVectorManageKeyboard(){

        View vectorManager = VectorCreatingKeyboard.getInstanceView(this, mainFrame, keyboardPanel);
        keyboardPanel.addView(vectorManager, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));;

        vectorManager.setVisibility(View.GONE); // to avoid diplaying before key pressing
        vectorManager.setEnabled(false); // to avoid processing user inputs even if is invisible

        specialKeyboardStorage.put(MANAGE_VECTORS, vectorManager);
    }

    private void setupMatrixManageKeyboard(){

        View matrixManager = MatrixCreatingKeyboard.getInstanceView(this, mainFrame, keyboardPanel);
        keyboardPanel.addView(matrixManager, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));;

        matrixManager.setVisibility(View.GONE); // to avoid diplaying before key pressing
        matrixManager.setEnabled(false); // to avoid processing user inputs even if is invisible

        specialKeyboardStorage.put(MANAGE_MATRICES, matrixManager);
    }

    private void setupTemplateLibraryKeyboard(){

        View libraryViewer = LibraryContentViewer.getInstanceView(this, mainFrame, keyboardPanel);
        keyboardPanel.addView(libraryViewer, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));;

        libraryViewer.setVisibility(View.GONE); // to avoid diplaying before key pressing
        libraryViewer.setEnabled(false); // to avoid processing user inputs even if is invisible

        specialKeyboardStorage.put(TEMPLATE_LIBRARY, libraryViewer);
    }

    // endregion

    // region Class getters / setters

    public void setKeyboard(int keyboardID){

        //switch to one of the keyboards or hide displayed one

        if (keyboardID != NONE){
            // The default layout is only remembered when leaving a default layout. Moving from one
            // special keyboard to another keeps the earlier default layout for
            // resetLastDefaultKeyboard.
            if (isActiveKeyboardDefault()){
                lastDefaultKeyboardID = activeKeyboardID;
            }
            activeKeyboardID = keyboardID;
            showKeyboard(null);
        } else {
            // NONE hides every keyboard but leaves activeKeyboardID unchanged, so the next
            // showKeyboard reopens the same keyboard.
            hideKeyboard();
        }
    }

    private void showKeyboard(View command_line){

        // Every keyboard is hidden first, so at most one keyboard is visible after this call.
        hideKeyboard(); // to hide all keyboards before invoking new one

        // default (QWERTY-like) keyboard
        if (isActiveKeyboardDefault()){
            keyboardWrapper.setVisibility(View.VISIBLE);
            keyboardWrapper.setEnabled(true);

            // Only the command line listeners pass a view; calls from setKeyboard pass null and
            // skip this hide.
            if (command_line != null){ // prevent the opening of the default Android keyboard
                InputMethodManager imm = (InputMethodManager) mainFrame.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(command_line.getWindowToken(), 0);
            }
        } else {

            // custom keyboards
            View toDisplay = specialKeyboardStorage.get(activeKeyboardID);
            // An ID with no registered special view falls back to the default view, showing
            // whatever layout it last held.
            if (toDisplay != null) {
                toDisplay.setVisibility(View.VISIBLE);
                toDisplay.setEnabled(true);
            } else {

                // fall back to the default keyboard if no special keyboard is registered for the ID
                keyboardWrapper.setVisibility(View.VISIBLE);
                keyboardWrapper.setEnabled(true);
            }
        }
    }

    /**
     * Only IDs 1 to 4 count as default layouts; every other ID is looked up among the special
     * keyboards.
     */
    private boolean isActiveKeyboardDefault(){
        return activeKeyboardID == DEFAULT_EN || activeKeyboardID == DEFAULT_EN_CAPS_LOCK
                || activeKeyboardID == DEFAULT_RU || activeKeyboardID == DEFAULT_RU_CAPS_LOCK;
    }

    /**
     * Hides the default view and every special view. It is also called at the start of every
     * showKeyboard, so the worksheet size update runs on each switch.
     */
    void hideKeyboard() {

        // hiding default (QWERTY-like) keyboard
        keyboardWrapper.setVisibility(View.GONE);
        keyboardWrapper.setEnabled(false);

        // hiding custom keyboards
        for ( View toHide : specialKeyboardStorage.values() ){
            toHide.setVisibility(View.GONE);
            toHide.setEnabled(false);
        }

        mainFrame.workSheet.updateSheetSize();
    }

    /**
     * Restores the default layout remembered by setKeyboard and shows it.
     */
    void resetLastDefaultKeyboard(){
        activeKeyboardID = lastDefaultKeyboardID;
        showKeyboard(null);
    }

    void setKeyboardCapsLock(boolean capsLockON){
        if (capsLockON){
            // Relies on each Caps Lock layout having its base ID plus one (English 1 to 2, Russian
            // 3 to 4). Calling with true while Caps Lock is already on moves to the next ID, e.g.
            // 2 becomes 3.
            activeKeyboardID = activeKeyboardID + 1;
        } else {
            activeKeyboardID = activeKeyboardID - 1;
        }
        DefaultKeyboard keyboard = defaultKeyboardStorage.get(activeKeyboardID);
        // If the shifted ID has no stored layout, the English layout is shown while
        // activeKeyboardID keeps the shifted value.
        if (keyboard != null){
            keyboardWrapper.setKeyboard(keyboard);
        } else {
            keyboardWrapper.setKeyboard(defaultKeyboardStorage.get(DEFAULT_EN));
        }
    }

    /**
     * Any ID that is not English, including special keyboard IDs, switches to English. Only the
     * layout inside the default view changes; visibility is left as it is.
     */
    void switchKeyboardLanguage(boolean capsLockON){

        if (activeKeyboardID == DEFAULT_EN || activeKeyboardID == DEFAULT_EN_CAPS_LOCK){
            activeKeyboardID = DEFAULT_RU;
        } else {
            activeKeyboardID = DEFAULT_EN;
        }

        // Same plus-one rule as setKeyboardCapsLock: English becomes 2, Russian becomes 4.
        if (capsLockON){
            activeKeyboardID = activeKeyboardID + 1;
        }

        keyboardWrapper.setKeyboard(defaultKeyboardStorage.get(activeKeyboardID));
    }

    void processUserInput(String input){
        mainFrame.processUserInput(input);
    }

    /**
     * With non-null text, the text is inserted at the cursor and the cursor is then moved by
     * shift; e.g. a cursor at 8 after insertion with shift -1 ends at 7. With null text, shift is
     * the number of characters deleted before the cursor.
     */
    void sendTextToCommandLine(String text, int shift){

        if (text != null){
            commandLine.getText().insert(commandLine.getSelectionStart(), text);

            if (shift != 0){ // function name request carriage position after parenthesis
                commandLine.setSelection(commandLine.getSelectionStart() + shift);
            }

        } else { // considering removal processing

            int beginning = commandLine.getSelectionStart();
            // At position 0 there is nothing before the cursor, so nothing is removed; e.g. a
            // cursor at 5 with shift 1 deletes the character at index 4.
            if (beginning != 0){
                commandLine.getText().delete(beginning - shift, beginning);
                // (shift == 1) means one removed key
            }
        }
    }

    // endregion

}
