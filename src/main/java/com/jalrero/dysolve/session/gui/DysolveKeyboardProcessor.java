/*
 * Turns key presses from an on-screen KeyboardView into edits of the main frame's command-line
 * EditText, inserting or deleting at the selection start or clearing the whole line. Keys that
 * change or hide the keyboard, switch language or submit the line go to KeyboardManager, which
 * also receives the shift state kept in capsLockON. Operator and punctuation keys insert padded
 * text, except that plus and minus stay bare after a number's exponent letter.
 * mainFrame.clearSelection() runs after every key, and the other listener callbacks do nothing.
 */
package com.jalrero.dysolve.session.gui;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.widget.EditText;

import com.jalrero.dysolve.MainFrame;

class DysolveKeyboardProcessor implements KeyboardView.OnKeyboardActionListener{

    /**
     * Cached from mainFrame at construction; every edit in onKey goes through this reference.
     */
    private EditText commandLine;
    private KeyboardManager keyboardStorage;
    /**
     * Shift state, false at start; flipped on each shift press and also passed along on a language
     * switch.
     */
    private boolean capsLockON;
    private MainFrame mainFrame;

    /**
     * Codes matched in onKey before the default case, which would otherwise insert (char)code as
     * text; these keys get an action or custom spacing instead.
     */
    private static final int KEYCODE_START    = -101;
    private static final int KEYCODE_CLEAR    = -100;
    private static final int KEYCODE_MINUS    = 45;
    private static final int KEYCODE_PLUS     = 43;
    private static final int KEYCODE_EQUAL    = 61;
    private static final int KEYCODE_COMMA    = 44;
    private static final int KEYCODE_COLON    = 58;
    private static final int KEYCODE_SEMICOLON= 59;
    private static final int KEYCODE_TAB      = 11;

    DysolveKeyboardProcessor(KeyboardManager keyboardStorage, MainFrame mFrame){
        this.keyboardStorage = keyboardStorage;
        this.mainFrame = mFrame;
        this.commandLine = mainFrame.commandLine;
        this.capsLockON = false;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        switch (primaryCode){
            case Keyboard.KEYCODE_SHIFT:
                // Shift works as a toggle: each press flips the flag rather than holding it for
                // one key.
                capsLockON=(capsLockON ? false : true);
                keyboardStorage.setKeyboardCapsLock(capsLockON);
                break;
            case Keyboard.KEYCODE_DELETE:
                int position = commandLine.getSelectionStart();
                // At the start of the line there is nothing before the cursor, so delete does
                // nothing; otherwise only the single char just before the selection start is
                // removed.
                if(position != 0)
                    commandLine.getText().delete(position - 1, position);
                break;
            case KEYCODE_CLEAR:
                commandLine.setText("");
                break;
            case Keyboard.KEYCODE_CANCEL:
                keyboardStorage.setKeyboard(KeyboardManager.NONE);
                break;
            case Keyboard.KEYCODE_DONE:
                // The whole line is submitted; it is not cleared here.
                keyboardStorage.processUserInput(commandLine.getText().toString());
                break;
            case KEYCODE_START:
                keyboardStorage.setKeyboard(KeyboardManager.TOOL_MENU);
                break;
            case KEYCODE_TAB:
                commandLine.getText().insert(commandLine.getSelectionStart(), "    ");
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                keyboardStorage.switchKeyboardLanguage(capsLockON);
                break;
            case KEYCODE_MINUS:
                // line and position are declared in earlier cases; a switch block shares one
                // scope, so they are only reassigned here.
                String line = commandLine.getText().toString();
                position = commandLine.getSelectionStart();
                if(line.length() >= 2 && position >= 2){

                    char symb1 = line.charAt(position-1);
                    char symb2 = line.charAt(position-2);

                    // A bare sign is kept only when the two chars before the cursor are a digit or
                    // dot followed by e or E, so an exponent stays one token: with "2.5e" and the
                    // cursor at 4 the result is "2.5e-". Any other context, including a cursor
                    // before position 2, gets " - ", so "x" becomes "x - ".
                    if( ( symb1 == 'e' || symb1 == 'E' ) &&
                            ( ( symb2 >= '0' && symb2 <= '9' ) || ( symb2 == '.' ) )
                    )
                        commandLine.getText().insert(commandLine.getSelectionStart(), "-");
                    else
                        commandLine.getText().insert(commandLine.getSelectionStart(), " - ");
                }
                else
                    commandLine.getText().insert(commandLine.getSelectionStart(), " - ");
                break;
            case KEYCODE_PLUS:
                line = commandLine.getText().toString();
                position = commandLine.getSelectionStart();
                if(line.length() >= 2 && position >= 2){

                    char symb1 = line.charAt(position-1);
                    char symb2 = line.charAt(position-2);

                    // Same exponent rule as minus: "1e" gives "1e+", anything else gets " + ".
                    if( ( symb1 == 'e' || symb1 == 'E' ) &&
                            ( ( symb2 >= '0' && symb2 <= '9' ) || ( symb2 == '.' ) )
                    )
                        commandLine.getText().insert(commandLine.getSelectionStart(), "+");
                    else
                        commandLine.getText().insert(commandLine.getSelectionStart(), " + ");
                }
                else
                    commandLine.getText().insert(commandLine.getSelectionStart(), " + ");
                break;
            case KEYCODE_EQUAL:
                // These four symbols are inserted followed by one space, so typing a comma and
                // then b after "a" reads "a, b".
                commandLine.getText().insert(commandLine.getSelectionStart(), "= ");
                break;
            case KEYCODE_COMMA:
                commandLine.getText().insert(commandLine.getSelectionStart(), ", ");
                break;
            case KEYCODE_COLON:
                commandLine.getText().insert(commandLine.getSelectionStart(), ": ");
                break;
            case KEYCODE_SEMICOLON:
                commandLine.getText().insert(commandLine.getSelectionStart(), "; ");
                break;
            default:
                // Any code not matched above is inserted as the single char it casts to.
                char code = (char)primaryCode;
                commandLine.getText().insert(commandLine.getSelectionStart(), String.valueOf(code));
                break;
        }
        mainFrame.clearSelection();
    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {


    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }
}
