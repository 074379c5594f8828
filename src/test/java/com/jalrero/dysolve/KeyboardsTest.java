package com.jalrero.dysolve;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.session.gui.DysolveTextViewer;
import com.jalrero.dysolve.session.gui.ItemWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeyboardsTest {

    private MainFrame frame;

    @Before
    public void startOnTheEnglishLayout() throws Exception {
        frame = AppDriver.start();
    }

    private void type(String keys) throws Exception {
        for (char key : keys.toCharArray()) AppDriver.press(frame, key);
    }

    /** Opens the panel at this place of the tool menu, reached by the Menu key. */
    private void menu(int position) throws Exception {
        AppDriver.press(frame, -101);
        ((GridView) frame.findViewById(R.id.keyboard_menu_space)).performItemClick(null, position, 0);
        AppDriver.idle();
    }

    private void set(int id, String text) {
        ((EditText) frame.findViewById(id)).setText(text);
    }

    private void click(int id) {
        frame.findViewById(id).performClick();
        AppDriver.idle();
    }

    /** Rebuilds the spinner's list as a touch does, then picks the entry. */
    private void pick(int spinnerId, String entry) {
        Spinner spinner = (Spinner) frame.findViewById(spinnerId);
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppDriver.idle();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        AppDriver.idle();
    }

    /** Presses each key (none for 0), then types the key in the place of q on the layout shown. */
    private void typeQAfterEach(int... codes) throws Exception {
        KeyboardView view = (KeyboardView) frame.findViewById(R.id.main_frame_default_keyboard_wrapper);
        for (int code : codes) {
            if (code != 0) AppDriver.press(frame, code);
            AppDriver.press(frame, view.getKeyboard().getKeys().get(12).codes[0]);
        }
    }

    private String line() {
        return frame.commandLine.getText().toString();
    }

    private ItemWrapper item(int index) {
        return (ItemWrapper) frame.workSheet.getChildAt(index);
    }

    private String drawnText(int index) {
        StringBuilder text = new StringBuilder();
        for (GraphicUnit unit : item(index).getTargetComponent().getComponentPrimitives()) {
            if (unit.text != null) text.append(unit.text);
        }
        return text.toString();
    }

    @Test
    public void signsGoInAtTheCursorWithTheirSpacing() throws Exception {
        frame.commandLine.setText("()");
        frame.commandLine.setSelection(1);
        type("1.5e-2*a-");
        assertEquals("(1.5e-2*a - )", line());
    }

    @Test
    public void shiftAndTheLanguageKeySwitchLayouts() throws Exception {
        typeQAfterEach(0, Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_MODE_CHANGE, Keyboard.KEYCODE_SHIFT);
        assertEquals("qQЙй", line());
    }

    @Test
    public void shiftAndTheLanguageKeyActOnTheLayoutShownAfterMainFrameIsCreatedAgain() throws Exception {
        AppDriver.press(frame, Keyboard.KEYCODE_SHIFT);
        AppDriver.press(frame, Keyboard.KEYCODE_MODE_CHANGE);
        frame = AppDriver.start();
        typeQAfterEach(Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals("QЙ", line());
    }

    @Test
    public void deleteClearTabAndHideKeysWork() throws Exception {
        type("ab");
        AppDriver.press(frame, 11);
        AppDriver.press(frame, Keyboard.KEYCODE_DELETE);
        assertEquals("ab   ", line());
        AppDriver.press(frame, -100);
        assertEquals("", line());
        AppDriver.press(frame, Keyboard.KEYCODE_CANCEL);
        assertEquals(View.GONE, frame.findViewById(R.id.main_frame_default_keyboard_wrapper).getVisibility());
    }

    @Test
    public void greekLetterMakesAVariable() throws Exception {
        menu(0);
        click(R.id.keyboard_greek_alpha1);
        click(R.id.keyboard_greek_return);
        type(" =3");
        AppDriver.press(frame, Keyboard.KEYCODE_DONE);
        assertEquals("Variable α = 3.0 created!", frame.outputMessage.getText().toString());
    }

    @Test
    public void greekShiftGivesCapitalLetters() throws Exception {
        menu(0);
        click(R.id.keyboard_greek_shift);
        click(R.id.keyboard_greek_omega2);
        assertEquals("Ω", line());
    }

    @Test
    @Config(qualifiers = "land")
    public void greekFullSetInLandscape() throws Exception {
        menu(0);
        click(R.id.keyboard_greek_pi1);
        click(R.id.keyboard_greek_delta2);
        assertEquals("πΔ", line());
    }

    @Test
    public void pickedFunctionGoesInWithTheCursorInsideItsParentheses() throws Exception {
        type("2*");
        menu(1);
        ExpandableListView list = (ExpandableListView) frame.findViewById(R.id.view_functions_list);
        list.expandGroup(2);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)), 0);
        click(R.id.view_functions_insert);
        type("1");
        assertEquals("2*limit(1)", line());
    }

    @Test
    public void integralPanelBuildsALineTheCoreAccepts() throws Exception {
        menu(3);
        set(R.id.create_integral_name_edit, "x");
        set(R.id.create_integral_expression_edit, "x^2");
        set(R.id.create_integral_lower_limit_edit, "0");
        set(R.id.create_integral_upper_limit_edit, "1");
        click(R.id.create_integral_insert);
        assertEquals("integral(x^2, 0, 1, x)", line());
        AppDriver.press(frame, Keyboard.KEYCODE_DONE);
        assertTrue(drawnText(0).endsWith(" = 0.3333"));
    }

    @Test
    public void limitPanelBuildsALineTheCoreAccepts() throws Exception {
        menu(4);
        set(R.id.create_limit_expression_edit, "sin(x)/x");
        set(R.id.create_limit_name_edit, "x");
        set(R.id.create_limit_value_edit, "0");
        click(R.id.create_limit_insert);
        assertEquals("limit(sin(x)/x, x, 0)", line());
        AppDriver.press(frame, Keyboard.KEYCODE_DONE);
        assertTrue(drawnText(0).endsWith(" = 1"));
    }

    @Test
    public void variablePanelCreatesAndEditsAVariable() throws Exception {
        // Focus moves from the command line to the panel's field, as the user's taps move it.
        frame.commandLine.requestFocus();
        menu(5);
        frame.findViewById(R.id.create_variable_name_edit).requestFocus();
        set(R.id.create_variable_name_edit, "a");
        set(R.id.create_variable_expression_edit, "2");
        click(R.id.create_variable_enter);
        assertEquals("Variable a = 2.0 created!", frame.outputMessage.getText().toString());
        set(R.id.create_variable_name_edit, "");
        pick(R.id.create_variable_name_choose, "a");
        set(R.id.create_variable_expression_edit, "5");
        click(R.id.create_variable_enter);
        assertTrue(frame.findViewById(R.id.create_variable_enter).isShown());
        assertEquals(1, frame.workSheet.getChildCount());
        assertEquals("a = 5", item(0).getTargetComponent().getInputLine(1));
    }

    @Test
    public void functionPanelCreatesAndEditsAFunction() throws Exception {
        menu(6);
        set(R.id.create_function_name_edit, "g");
        set(R.id.create_function_args_edit, "x,y");
        set(R.id.create_function_expression_edit, "x+y");
        click(R.id.create_function_enter);
        assertEquals("g(x, y) = x+y", item(0).getTargetComponent().getInputLine(1));
        set(R.id.create_function_name_edit, "");
        pick(R.id.create_function_name_choose, "g");
        set(R.id.create_function_expression_edit, "x*y");
        click(R.id.create_function_enter);
        assertEquals(1, frame.workSheet.getChildCount());
        assertEquals("g(x, y) = x*y", item(0).getTargetComponent().getInputLine(1));
    }

    @Test
    public void vectorPanelCreatesAListVectorAndEditsIt() throws Exception {
        // The list mode moves the focus from the command line to the panel's expression field.
        frame.commandLine.requestFocus();
        menu(7);
        ((Spinner) frame.findViewById(R.id.create_vector_mode_choose)).setSelection(2);
        AppDriver.idle();
        for (String element : new String[] {"5", "6"}) {
            set(R.id.create_vector_general_expression_edit, element);
            click(R.id.create_vector_range_value_set);
        }
        set(R.id.create_vector_name_edit, "w");
        click(R.id.create_vector_enter);
        assertTrue(frame.findViewById(R.id.create_vector_enter).isShown());
        assertEquals("w = <5, 6>", item(0).getTargetComponent().getInputLine(1));
        set(R.id.create_vector_name_edit, "");
        pick(R.id.create_vector_name_choose, "w");
        ((Spinner) frame.findViewById(R.id.create_vector_mode_choose)).setSelection(1);
        AppDriver.idle();
        set(R.id.create_vector_start_edit, "0");
        set(R.id.create_vector_end_edit, "3");
        click(R.id.create_vector_enter);
        assertEquals(1, frame.workSheet.getChildCount());
        assertEquals("w = <0:3>", item(0).getTargetComponent().getInputLine(1));
    }

    @Test
    public void vectorIntervalFieldLeftWithoutSetTakesItsValueLater() throws Exception {
        menu(7);
        Spinner mode = (Spinner) frame.findViewById(R.id.create_vector_mode_choose);
        mode.setSelection(1);
        AppDriver.idle();
        View start = frame.findViewById(R.id.create_vector_start_edit);
        View end = frame.findViewById(R.id.create_vector_end_edit);
        // Start is left by a mode switch and end by a tap on step, each without set.
        start.requestFocus();
        mode.setSelection(2);
        AppDriver.idle();
        mode.setSelection(1);
        AppDriver.idle();
        start.requestFocus();
        set(R.id.create_vector_general_expression_edit, "0");
        click(R.id.create_vector_range_value_set);
        end.requestFocus();
        frame.findViewById(R.id.create_vector_step_edit).requestFocus();
        end.requestFocus();
        set(R.id.create_vector_general_expression_edit, "3");
        click(R.id.create_vector_range_value_set);
        set(R.id.create_vector_name_edit, "w");
        click(R.id.create_vector_enter);
        assertEquals("w = <0:3>", item(0).getTargetComponent().getInputLine(1));
    }

    @Test
    @Config(qualifiers = "xxhdpi", fontScale = 2f)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cellsTooNarrowForThreeSymbolsShowOnlyDotsAtALargeFontScale() throws Exception {
        menu(8);
        ((Spinner) frame.findViewById(R.id.create_matrix_mode_choose)).setSelection(1);
        AppDriver.idle();
        TextView cell = (TextView) ((ViewGroup) frame.findViewById(R.id.create_matrix_element_list)).getChildAt(0);
        cell.performClick();
        set(R.id.create_matrix_general_expression_edit, "12");
        click(R.id.create_matrix_element_value_set);
        assertEquals("...", cell.getText().toString());
        menu(7);
        ((Spinner) frame.findViewById(R.id.create_vector_mode_choose)).setSelection(2);
        AppDriver.idle();
        set(R.id.create_vector_general_expression_edit, "12");
        click(R.id.create_vector_range_value_set);
        ViewGroup list = (ViewGroup) frame.findViewById(R.id.create_vector_element_list);
        assertEquals("...", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void matrixPanelCreatesByElementsAndEditsByExpression() throws Exception {
        menu(8);
        ((Spinner) frame.findViewById(R.id.create_matrix_mode_choose)).setSelection(1);
        AppDriver.idle();
        ((ViewGroup) frame.findViewById(R.id.create_matrix_element_list)).getChildAt(4).performClick();
        set(R.id.create_matrix_general_expression_edit, "7");
        click(R.id.create_matrix_element_value_set);
        set(R.id.create_matrix_name_edit, "A");
        click(R.id.create_matrix_enter);
        assertEquals("A = {0,0,0; 0,7,0; 0,0,0}", item(0).getTargetComponent().getInputLine(1));
        set(R.id.create_matrix_name_edit, "");
        pick(R.id.create_matrix_name_choose, "A");
        ((Spinner) frame.findViewById(R.id.create_matrix_mode_choose)).setSelection(2);
        AppDriver.idle();
        set(R.id.create_matrix_general_expression_edit, "{1, 2; 3, 4}");
        click(R.id.create_matrix_enter);
        assertEquals(1, frame.workSheet.getChildCount());
        assertEquals("A = {1, 2; 3, 4}", item(0).getTargetComponent().getInputLine(1));
    }

    @Test
    public void matrixPanelSendsNothingWithoutACreatingMode() throws Exception {
        menu(8);
        set(R.id.create_matrix_name_edit, "A");
        click(R.id.create_matrix_enter);
        assertEquals(0, frame.workSheet.getChildCount());
    }

    /** Picks the library's geometry document. */
    private void pickDocument() throws Exception {
        menu(2);
        ExpandableListView list = (ExpandableListView) frame.findViewById(R.id.library_content_list);
        list.expandGroup(1);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
    }

    @Test
    public void libraryPreviewsTheDocumentInEitherLanguage() throws Exception {
        pickDocument();
        WebView preview = (WebView) frame.findViewById(R.id.library_example_viewer);
        assertEquals("file:///android_asset/library/src/geometry_01_en.html", shadowOf(preview).getLastLoadedUrl());
        click(R.id.library_content_lang_ru);
        assertEquals("file:///android_asset/library/src/geometry_01_ru.html", shadowOf(preview).getLastLoadedUrl());
        frame.getAssets().open("library/src/geometry_01_ru.html").close();
    }

    @Test
    public void libraryReadsTheDocument() throws Exception {
        pickDocument();
        click(R.id.library_content_read_button);
        Intent intent = shadowOf(frame).getNextStartedActivity();
        DysolveTextViewer reader = Robolectric.buildActivity(DysolveTextViewer.class, intent).setup().get();
        String text = ((TextView) reader.findViewById(R.id.text_viewer_content_area)).getText().toString();
        assertTrue(text.contains("sides = <6, 8, 10>\n"));
    }

    @Test
    public void libraryExecutesTheDocumentOntoTheSheetInItsPlaces() throws Exception {
        pickDocument();
        click(R.id.library_content_execute_button);
        View indicator = frame.findViewById(R.id.library_calculation_indicator);
        for (int i = 0; i < 500 && (frame.workSheet.getChildCount() < 8 || indicator.isShown()); i++) {
            Thread.sleep(20);
            AppDriver.idle();
        }
        assertEquals(8, frame.workSheet.getChildCount());
        assertEquals("S2 = heron(sides[1], sides[2], sides[3])", item(7).getTargetComponent().getInputLine(1));
        assertEquals(720, item(7).getPosition(2));
    }
}
