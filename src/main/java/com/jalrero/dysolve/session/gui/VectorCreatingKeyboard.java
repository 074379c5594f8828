/*
 * Builds the keyboard panel where the user names a vector and defines it in one of three ways: an
 * interval of start, optional step and end expressions, a list of element expressions, or an
 * expression with an optional input vector name. The constructor inflates the layout, wires every
 * listener and starts with all mode blocks hidden. A mode spinner then shows the block for the
 * chosen way. One shared general expression edit line serves interval fields, list items and the
 * expression mode, and currentGeneralExpressionMode decides where its text goes when the set
 * button is pressed. processInput joins the current state into one text line such as "v = <0:10>"
 * and hands it to KeyboardManager.processUserInput.
 */
package com.jalrero.dysolve.session.gui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrero.dysolve.MainFrame;
import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.components.MathArray;
import com.jalrero.dysolve.core.components.MathFunction;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Matrix;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.components.Vector;
import com.jalrero.dysolve.core.database.DataBase;

import java.util.LinkedList;

/**
 * This keyboard is used to define Vectors.
 * A vector can be obtained according to the given 'x' interval {x_start, x_step, x_end},
 * as a list of element expressions,
 * or as a result of some expression, optionally with an input vector.
 *
 * {x_start, x_step, x_end} - when x_step=1 can be reduced to {x_start, x_end}.
 *
 */

class VectorCreatingKeyboard implements View.OnClickListener {
    /**
     * These values double as positions in the mode spinner, since its listener switches on the
     * selected position directly: position 0 means no mode, and 1 to 3 pick interval, list and
     * expression. Reordering the spinner items therefore requires changing these constants too.
     */
    private static final int VECTOR_CREATING_MODE_INTERVAL = 1;
    private static final int VECTOR_CREATING_MODE_LIST = 2;
    private static final int VECTOR_CREATING_MODE_EXPRESSION = 3;
    /**
     * Starts at 0 as an int field, which processInput treats as no mode selected: it returns
     * without sending anything and without a message.
     */
    private int currentVectorCreationMode;

    /**
     * Targets of the shared general expression line; the set button handler and the hint button
     * both switch on the current one, and the value 0 (initial) matches none of them, so the hint
     * shows nothing and the set button only hides the block.
     */
    private static final int GENERAL_EXPRESSION_MODE_START = 1;
    private static final int GENERAL_EXPRESSION_MODE_STEP = 2;
    private static final int GENERAL_EXPRESSION_MODE_END = 3;
    private static final int GENERAL_EXPRESSION_MODE_ADD_ELM_TO_LIST = 4;
    private static final int GENERAL_EXPRESSION_MODE_EDIT_LIST_ELM = 5;
    private static final int GENERAL_EXPRESSION_MODE_EXPRESSION = 6;
    private int currentGeneralExpressionMode;
    /**
     * Index of the list element being edited, shared by listElementStorage and listElementContent;
     * it is set when an element view is tapped and reset to -1 after an edit or removal, and the
     * remove handler does nothing at -1.
     */
    private int currentListElementId;
    /**
     * Used as the Context for toasts, spinner adapters, new element views and resource lookups.
     */
    private MainFrame mainFrame;
    private KeyboardManager keyboardManager;
    /**
     * Root view inflated by the constructor; getInstanceView returns it to the caller, which is
     * responsible for attaching it.
     */
    private View vectorManageKeyboard;

    private EditText vectorNameEdit;
    private LinearLayout generalExpressionEditBlock; //can contain 'x_start', 'x_step' or 'x_end' expressions...
    private EditText generalExpressionEdit;
    private Button generalExpressionSet;

    private LinearLayout intervalDefinitionBlock;
    private EditText rangeStartEdit, rangeStepEdit, rangeEndEdit;

    private LinearLayout listDefinitionBlock;
    private GridLayout listElementViews;
    /**
     * scaledDensity of the display, used to turn sp-sized text and dp-like heights into screen
     * pixels.
     */
    private float pixelScale;
    /**
     * Width in pixels of one grid cell for list elements, recomputed so the columns fill the
     * screen width exactly.
     */
    private int   preferredWidth;
    private Typeface elmTypeFace;
    /**
     * Pixel width of one monospace character at fontSize, used to decide when an element label
     * must be shortened.
     */
    private float     fontWidth;
    private final int fontSize = 16;
    /**
     * Parallel lists: the same index always refers to the same element, storage holding the view
     * shown in the grid and content the full expression text, which the view may show shortened;
     * every add, edit and removal updates both at the same index.
     */
    private LinkedList<TextView> listElementStorage;
    private LinkedList<String> listElementContent;
    private Button removeElmFromListButton;
    private Button clearAllFromListButton;

    private LinearLayout expressionDefinitionBlock;
    private EditText inputVectorEdit;

    //this flags used to protect items listener from unexpected behaviour in some cases... it's a 'dirty' solution so far...
    private boolean isCompSpinnerUpdated;
    /**
     * Each flag pairs with one spinner: its touch listener sets the flag right after replacing the
     * adapter, and the next onItemSelected call only clears it, so only a later real pick by the
     * user copies a name into an edit line.
     */
    private boolean isInVecSpinnerUpdated;
    private boolean isNameSpinnerUpdated;

    /**
     * All blocks, fields and buttons must be looked up before hideAllVectorCreatingBlocks runs at
     * the end, because that method touches every one of them.
     */
    private VectorCreatingKeyboard(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel){
        this.mainFrame = mainFrame;
        this.keyboardManager = keyboardManager;
        //init of the vector creating keyboard interface...
        LayoutInflater inflater = mainFrame.getLayoutInflater();
        // attachToRoot is false, so parentPanel only supplies layout parameters and the keyboard
        // manager attaches the returned view itself.
        vectorManageKeyboard = inflater.inflate(R.layout.dysolve_keyboard_manage_vectors, parentPanel, false);
        //setup edit line and name choice button...
        vectorNameEdit = (EditText)vectorManageKeyboard.findViewById(R.id.create_vector_name_edit);
        vectorNameEdit.requestFocus();    //default focus...
        ImageButton vectorNameInfo = (ImageButton)vectorManageKeyboard.findViewById(R.id.create_vector_name_info);
        vectorNameInfo.setOnClickListener(this);
        final Spinner nameSelector = (Spinner)vectorManageKeyboard.findViewById(R.id.create_vector_name_choose);
        // The list of names is rebuilt from DataBase on every touch, so vectors created since the
        // last touch appear; returning false lets the spinner still handle the touch and open its
        // dropdown.
        nameSelector.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LinkedList<MathUnit> dataSet = new LinkedList<>();
                //Add here any sort of math array (vector, matrix, new types of arrays) of complex numbers that can be named in future...
                dataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
                // The array has one extra slot for a blank first entry; for example two stored
                // vectors "a" and "b" give {"", "a", "b"}.
                String[] componentNames = new String[dataSet.size() + 1];
                componentNames[0] = "";   //First option is default blank...
                for (int i = 0; i < dataSet.size(); i++) componentNames[i + 1] = dataSet.get(i).getName();
                ArrayAdapter<String> dbContent = new ArrayAdapter<>(mainFrame, R.layout.basic_spinner_item_02, componentNames);
                dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
                nameSelector.setAdapter(dbContent);
                isNameSpinnerUpdated = true;   //item selected event will occur immediately while switching dropdown visibility for any selected item...
                return false;
            }
        });
        nameSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (isNameSpinnerUpdated) isNameSpinnerUpdated = false;
                else if (view != null){
                    String name = adapterView.getItemAtPosition(i).toString();
                    vectorNameEdit.setText(name);
                    // The cursor is moved to the end so further typing continues the chosen name.
                    vectorNameEdit.setSelection(name.length());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        generalExpressionEditBlock = (LinearLayout)vectorManageKeyboard.findViewById(R.id.create_vector_edit_expression_block);
        generalExpressionEdit = (EditText)vectorManageKeyboard.findViewById(R.id.create_vector_general_expression_edit);
        ImageButton generalExpressionInfo = (ImageButton)vectorManageKeyboard.findViewById(R.id.create_vector_expression_info);
        generalExpressionInfo.setOnClickListener(this);
        generalExpressionSet = (Button)vectorManageKeyboard.findViewById(R.id.create_vector_range_value_set);
        generalExpressionSet.setOnClickListener(this);
        final Spinner componentSelector = (Spinner)vectorManageKeyboard.findViewById(R.id.create_vector_component_choose);
        componentSelector.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Collects every component type that can appear in an expression, in the order
                // variables, functions, vectors, matrices and arrays, and the dropdown shows them
                // in that order after the blank entry.
                LinkedList<MathUnit> dataSet = new LinkedList<>();
                //Add here any sort of components (variables, functions, arrays and etc.) that enable Complex Value...
                dataSet.addAll(DataBase.getSpecificComponentList(Variable.class));
                dataSet.addAll(DataBase.getSpecificComponentList(MathFunction.class));
                dataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
                dataSet.addAll(DataBase.getSpecificComponentList(Matrix.class));
                dataSet.addAll(DataBase.getSpecificComponentList(MathArray.class));
                String[] componentNames = new String[dataSet.size() + 1];
                componentNames[0] = "";   //First option is default blank...
                for (int i = 0; i < dataSet.size(); i++) componentNames[i + 1] = dataSet.get(i).getName();
                ArrayAdapter<String> dbContent = new ArrayAdapter<>(mainFrame, R.layout.basic_spinner_item_02, componentNames);
                dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
                componentSelector.setAdapter(dbContent);
                isCompSpinnerUpdated = true;   //item selected event will occur immediately while switching dropdown visibility for any selected item...
                return false;
            }
        });
        componentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (isCompSpinnerUpdated) isCompSpinnerUpdated = false;
                else if (view != null){
                    String name = adapterView.getItemAtPosition(i).toString();
                    // The chosen name is inserted at the cursor instead of replacing the text, so
                    // several component names can be composed into one expression.
                    int    pos = generalExpressionEdit.getSelectionStart();
                    generalExpressionEdit.getText().insert(pos, name);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        //Define interval creation elements and set listeners to them...
        intervalDefinitionBlock = (LinearLayout)vectorManageKeyboard.findViewById(R.id.create_vector_def_interval_block);
        rangeStartEdit = (EditText)vectorManageKeyboard.findViewById(R.id.create_vector_start_edit);
        // Only gaining focus matters: it opens the general expression block preloaded with this
        // field's text; losing focus is ignored.
        rangeStartEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) setupIntervalEditingBlock(GENERAL_EXPRESSION_MODE_START, rangeStartEdit.getText().toString());
            }
        });
        rangeStepEdit = (EditText)vectorManageKeyboard.findViewById(R.id.create_vector_step_edit);
        // Default step; processInput leaves the step out when it is exactly "1" or empty, which
        // produces the two-part form <start:end>.
        rangeStepEdit.setText("1");
        rangeStepEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) setupIntervalEditingBlock(GENERAL_EXPRESSION_MODE_STEP, rangeStepEdit.getText().toString());
            }
        });
        rangeEndEdit = (EditText)vectorManageKeyboard.findViewById(R.id.create_vector_end_edit);
        rangeEndEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) setupIntervalEditingBlock(GENERAL_EXPRESSION_MODE_END, rangeEndEdit.getText().toString());
            }
        });
        //List vector definition block setup...
        listDefinitionBlock = (LinearLayout)vectorManageKeyboard.findViewById(R.id.create_vector_def_list_block);
        listElementViews = (GridLayout)vectorManageKeyboard.findViewById(R.id.create_vector_element_list);
        //Calculating the number of columns...
        DisplayMetrics displayMetrics = mainFrame.getResources().getDisplayMetrics();
        pixelScale = displayMetrics.scaledDensity;
        preferredWidth = (int)(displayMetrics.densityDpi/pixelScale);
        int columnCount = displayMetrics.widthPixels/preferredWidth;
        preferredWidth = displayMetrics.widthPixels/columnCount;
        listElementViews.setColumnCount(columnCount);
        //Also calculating the width of the common symbol char...
        Paint measureTool = new Paint(Paint.ANTI_ALIAS_FLAG);
        elmTypeFace = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        measureTool.setTextSize(fontSize);
        measureTool.setTypeface(elmTypeFace);
        fontWidth = pixelScale*measureTool.measureText("X");
        //Init of elementary text views list and content for points storage...
        listElementStorage = new LinkedList<>();
        listElementContent = new LinkedList<>();
        // Both list buttons start hidden and are shown only by the list handlers: remove after an
        // element is tapped, clear all once the list has content.
        removeElmFromListButton = (Button)vectorManageKeyboard.findViewById(R.id.create_vector_remove_elm);
        removeElmFromListButton.setOnClickListener(this);
        clearAllFromListButton = (Button)vectorManageKeyboard.findViewById(R.id.create_vector_clear_all);
        clearAllFromListButton.setOnClickListener(this);
        //Setup vector definition by function...
        expressionDefinitionBlock = (LinearLayout)vectorManageKeyboard.findViewById(R.id.create_vector_def_expression);
        inputVectorEdit = (EditText)vectorManageKeyboard.findViewById(R.id.create_vector_input_vector_edit);
        ImageButton inputVectorInfo = (ImageButton)vectorManageKeyboard.findViewById(R.id.create_vector_input_vector_info);
        inputVectorInfo.setOnClickListener(this);
        final Spinner inputVectorSelector = (Spinner)vectorManageKeyboard.findViewById(R.id.create_vector_input_vector_choose);
        // Same rebuild-on-touch pattern as the name spinner, limited to stored vectors as possible
        // inputs for the expression mode.
        inputVectorSelector.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LinkedList<MathUnit> dataSet = new LinkedList<>();
                dataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
                //Process here other types of functions that can return vector as a map of any input Array....
                String[] componentNames = new String[dataSet.size() + 1];
                componentNames[0] = "";   //First option is default blank...
                for (int i = 0; i < dataSet.size(); i++) componentNames[i + 1] = dataSet.get(i).getName();
                ArrayAdapter<String> dbContent = new ArrayAdapter<>(mainFrame, R.layout.basic_spinner_item_02, componentNames);
                dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
                inputVectorSelector.setAdapter(dbContent);
                isInVecSpinnerUpdated = true;   //item selected event will occur immediately while switching dropdown visibility for any selected item...
                return false;
            }
        });
        inputVectorSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (isInVecSpinnerUpdated) isInVecSpinnerUpdated = false;
                else if (view != null){
                    String name = adapterView.getItemAtPosition(i).toString();
                    // The chosen vector name replaces the input vector line; processInput later
                    // wraps it in square brackets after the new vector's name.
                    inputVectorEdit.setText(name);
                    inputVectorEdit.setSelection(name.length());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        Spinner vectorCreatingModeSelector = (Spinner) vectorManageKeyboard.findViewById(R.id.create_vector_mode_choose);
        // Each branch first hides every block through hideAllVectorCreatingBlocks and then shows
        // only what its mode needs, so switching modes never leaves another mode's views visible.
        vectorCreatingModeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i){
                    case 0:{
                        // The toast appears only when returning to position 0 from another mode;
                        // while the mode is already 0 the selection does nothing.
                        if (currentVectorCreationMode != 0){
                            Toast.makeText(mainFrame, "Choose any of 3 following vector creating modes.", Toast.LENGTH_LONG).show();
                            currentVectorCreationMode = 0;
                            hideAllVectorCreatingBlocks();
                        }
                        break;
                    }
                    // Only the three interval fields are shown; the general expression block stays
                    // hidden until one of those fields gains focus.
                    case VECTOR_CREATING_MODE_INTERVAL:{
                        currentVectorCreationMode = VECTOR_CREATING_MODE_INTERVAL;
                        hideAllVectorCreatingBlocks();
                        intervalDefinitionBlock.setVisibility(View.VISIBLE);
                        intervalDefinitionBlock.setEnabled(true);
                        break;
                    }
                    case VECTOR_CREATING_MODE_LIST:{
                        currentVectorCreationMode = VECTOR_CREATING_MODE_LIST;
                        hideAllVectorCreatingBlocks();
                        listDefinitionBlock.setVisibility(View.VISIBLE);
                        listDefinitionBlock.setEnabled(true);
                        currentGeneralExpressionMode = GENERAL_EXPRESSION_MODE_ADD_ELM_TO_LIST;
                        generalExpressionEditBlock.setVisibility(View.VISIBLE);
                        generalExpressionEditBlock.setEnabled(true);
                        // List content survives mode switches, since hiding blocks never clears
                        // it, so the clear-all button reappears when elements remain from an
                        // earlier visit.
                        if (!listElementContent.isEmpty()){
                            clearAllFromListButton.setEnabled(true);
                            clearAllFromListButton.setVisibility(View.VISIBLE);
                        }
                        generalExpressionSet.setText(R.string.create_vector_range_add);
                        generalExpressionSet.setVisibility(View.VISIBLE);
                        generalExpressionSet.setEnabled(true);
                        generalExpressionEdit.setText("");
                        generalExpressionEdit.requestFocus();
                        break;
                    }
                    // The set button is hidden because processInput reads the general expression
                    // line directly in this mode; the line is emptied so text from another mode is
                    // not sent.
                    case VECTOR_CREATING_MODE_EXPRESSION:{
                        currentVectorCreationMode = VECTOR_CREATING_MODE_EXPRESSION;
                        hideAllVectorCreatingBlocks();
                        expressionDefinitionBlock.setVisibility(View.VISIBLE);
                        expressionDefinitionBlock.setEnabled(true);
                        currentGeneralExpressionMode = GENERAL_EXPRESSION_MODE_EXPRESSION;
                        generalExpressionEditBlock.setVisibility(View.VISIBLE);
                        generalExpressionEditBlock.setEnabled(true);
                        generalExpressionSet.setText(R.string.create_vector_range_set);
                        generalExpressionSet.setVisibility(View.GONE);
                        generalExpressionSet.setEnabled(false);
                        generalExpressionEdit.setText("");
                        break;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        ImageButton returnButton = (ImageButton)vectorManageKeyboard.findViewById(R.id.create_vector_return);
        returnButton.setOnClickListener(this);
        ImageButton hideButton = (ImageButton)vectorManageKeyboard.findViewById(R.id.create_vector_hide);
        hideButton.setOnClickListener(this);
        Button enterButton = (Button)vectorManageKeyboard.findViewById(R.id.create_vector_enter);
        enterButton.setOnClickListener(this);

        // Initial state: no mode chosen and every mode block hidden.
        hideAllVectorCreatingBlocks();
    }
    //This method used to correctly initialize views for the new vector creating mode selected (list, interval or expression)...
    private void hideAllVectorCreatingBlocks(){
        generalExpressionEditBlock.setVisibility(View.GONE);
        generalExpressionEditBlock.setEnabled(false);
        intervalDefinitionBlock.setVisibility(View.GONE);
        intervalDefinitionBlock.setEnabled(false);
        listDefinitionBlock.setVisibility(View.GONE);
        listDefinitionBlock.setEnabled(false);
        expressionDefinitionBlock.setVisibility(View.GONE);
        expressionDefinitionBlock.setEnabled(false);
        removeElmFromListButton.setEnabled(false);
        removeElmFromListButton.setVisibility(View.GONE);
        clearAllFromListButton.setEnabled(false);
        clearAllFromListButton.setVisibility(View.GONE);
        // An interval field left disabled by an edit that was not set is enabled again.
        rangeStartEdit.setEnabled(true);
        rangeStepEdit.setEnabled(true);
        rangeEndEdit.setEnabled(true);
    }
    //setup of the general expression edit block for the 3 interval data fields (start, step and end)...
    private void setupIntervalEditingBlock(int fieldId, String inputLine){
        currentGeneralExpressionMode = fieldId;
        generalExpressionEdit.setText(inputLine);
        generalExpressionEdit.setSelection(inputLine.length());
        generalExpressionEditBlock.setVisibility(View.VISIBLE);
        generalExpressionEditBlock.setEnabled(true);
        //the edited field stays disabled until its value is set back from the general expression block...
        //a field left by tapping another one without "set" keeps its value and is enabled again...
        rangeStartEdit.setEnabled(true);
        rangeStepEdit.setEnabled(true);
        rangeEndEdit.setEnabled(true);
        switch (fieldId) {
            case GENERAL_EXPRESSION_MODE_START:
                rangeStartEdit.setEnabled(false);
                break;
            case GENERAL_EXPRESSION_MODE_STEP:
                rangeStepEdit.setEnabled(false);
                break;
            case GENERAL_EXPRESSION_MODE_END:
                rangeEndEdit.setEnabled(false);
                break;
        }
        // Focus moves to the shared line, which is also where component names from the component
        // spinner are inserted.
        generalExpressionEdit.requestFocus();
        generalExpressionSet.setVisibility(View.VISIBLE);
        generalExpressionSet.setEnabled(true);
    }
    //Defines onClike events for all vector creating GUI buttons...
    @Override
    public void onClick(View view) {
        // One dispatcher for all buttons that registered this object as listener, chosen by view
        // id.
        switch (view.getId()){
            case R.id.create_vector_name_info: {
                Toast.makeText(mainFrame, "Enter name for a new vector, or select from list to edit existing.", Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.create_vector_input_vector_info:{
                Toast.makeText(mainFrame, "Choose input vector from list if needed.", Toast.LENGTH_LONG).show();
                break;
            }
            //Button reacts in case we are in List Vector Creation Mode and need to remove any previously added element from it...
            case R.id.create_vector_remove_elm:{
                // Removes the same index from the grid and from both parallel lists, keeping them
                // aligned; later elements shift down by one, which stays correct because each
                // element's click listener looks up its index with indexOf at click time.
                if (currentListElementId != -1) {
                    TextView targetElm = listElementStorage.get(currentListElementId);
                    listElementViews.removeView(targetElm);    //removing text view from gui...
                    listElementStorage.remove(currentListElementId);
                    listElementContent.remove(currentListElementId);
                    finalizeRemoveListModeElement();
                }
                break;
            }
            //Button reacts in case we are in List Vector Creation Mode and need to remove all previously added elements from it...
            case R.id.create_vector_clear_all:{
                // Empties the grid and both lists together, then returns to adding mode through
                // finalizeRemoveListModeElement and hides the clear-all button, since nothing is
                // left to clear.
                listElementViews.removeAllViews();  //removing all text views from gui...
                listElementStorage.clear();
                listElementContent.clear();
                finalizeRemoveListModeElement();
                clearAllFromListButton.setEnabled(false);
                clearAllFromListButton.setVisibility(View.GONE);
                break;
            }
            //Shows a hint for the current general expression editing mode...
            case R.id.create_vector_expression_info:{
                // The hint follows the current target of the shared line; with mode 0 no hint is
                // shown.
                switch(currentGeneralExpressionMode){
                    case GENERAL_EXPRESSION_MODE_START:{
                        Toast.makeText(mainFrame, "Enter any expression for interval start value.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case GENERAL_EXPRESSION_MODE_STEP:{
                        Toast.makeText(mainFrame, "Enter any expression for interval step value.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case GENERAL_EXPRESSION_MODE_END:{
                        Toast.makeText(mainFrame, "Enter any expression for interval end value.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case GENERAL_EXPRESSION_MODE_ADD_ELM_TO_LIST:{
                        Toast.makeText(mainFrame, "Enter any expression for a new vector item.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case GENERAL_EXPRESSION_MODE_EDIT_LIST_ELM:{
                        Toast.makeText(mainFrame, "Enter any expression to edit selected vector item.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case GENERAL_EXPRESSION_MODE_EXPRESSION:{
                        Toast.makeText(mainFrame, "Enter initializing expression. It can be the input vector function for example.", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            }
            //Applies the general expression line to the target of the current mode...
            //Should distinguish between the modes...
            case R.id.create_vector_range_value_set:{
                // Text is copied back even when empty: processInput later rejects an empty start
                // or end, and treats an empty step like the default 1.
                String expression = generalExpressionEdit.getText().toString();
                switch (currentGeneralExpressionMode) {
                    case GENERAL_EXPRESSION_MODE_START:
                        rangeStartEdit.setText(expression);
                        // Enabling the field again ends its edit; focus goes to the name line and
                        // the shared block is hidden until another field is focused.
                        rangeStartEdit.setEnabled(true);
                        vectorNameEdit.requestFocus();
                        generalExpressionEditBlock.setVisibility(View.GONE);
                        generalExpressionEditBlock.setEnabled(false);
                        break;
                    case GENERAL_EXPRESSION_MODE_STEP:
                        rangeStepEdit.setText(expression);
                        rangeStepEdit.setEnabled(true);
                        vectorNameEdit.requestFocus();
                        generalExpressionEditBlock.setVisibility(View.GONE);
                        generalExpressionEditBlock.setEnabled(false);
                        break;
                    case GENERAL_EXPRESSION_MODE_END:
                        rangeEndEdit.setText(expression);
                        rangeEndEdit.setEnabled(true);
                        vectorNameEdit.requestFocus();
                        generalExpressionEditBlock.setVisibility(View.GONE);
                        generalExpressionEditBlock.setEnabled(false);
                        break;
                        //In this mode we add a new element to the List Vector Creating Mode list...
                    case GENERAL_EXPRESSION_MODE_ADD_ELM_TO_LIST:{
                        // Empty text is rejected with a toast and nothing is added, so no list
                        // element ever holds an empty expression.
                        if (!expression.isEmpty()){
                            TextView newElement = new TextView(mainFrame);
                            GridLayout.LayoutParams lParams = new GridLayout.LayoutParams();
                            lParams.width = preferredWidth;
                            // Cell height is 40 scaled units, for example 120 px at scaledDensity
                            // 3.0; the width is the computed cell width so every element fills one
                            // column.
                            lParams.height = (int) (40.0f*pixelScale);
                            newElement.setBackgroundDrawable(ContextCompat.getDrawable(mainFrame, R.drawable.calculator_key2));
                            int padding = 10;
                            newElement.setPadding(padding, 0, padding, 0);
                            newElement.setTextSize(fontSize);
                            newElement.setTextColor(ContextCompat.getColor(mainFrame, R.color.dark_gray));
                            newElement.setGravity(Gravity.CENTER_VERTICAL);
                            newElement.setTypeface(elmTypeFace, Typeface.NORMAL);
                            // The full text is shown only if its width fits the cell minus 20 px
                            // of padding; otherwise as many characters are kept as fit with room
                            // left for "...". Example: cell 180 px and character width 28.8 px
                            // give a limit of 160 px, so 5 characters (144 px) show in full, while
                            // 6 characters (172.8 px) keep (160 - 86.4)/28.8 = 2.55, that is 2
                            // characters, followed by "...".
                            float length = expression.length()*fontWidth;
                            if (length < preferredWidth - 20) newElement.setText(expression);
                            else {
                                // numSymbols is always below the expression length here, because
                                // this branch means the full text is at least as wide as the cell
                                // minus 20 px, so the substring stays in range; Math.max keeps it
                                // from going negative on narrow cells.
                                int  numSymbols = Math.max(0, (int)((preferredWidth - 20 - 3.0f*fontWidth)/fontWidth));
                                String  line = expression.substring(0, numSymbols) + "...";
                                newElement.setText(line);
                            }
                            // Tapping an element switches the shared line to editing that element:
                            // its index is found at click time, the full stored expression rather
                            // than the shortened label is loaded, the button is relabelled to set,
                            // and the remove button is shown.
                            newElement.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View view) {
                                    if (view instanceof TextView){
                                        int id = listElementStorage.indexOf(view);
                                        if (id != -1){
                                            currentListElementId = id;
                                            currentGeneralExpressionMode = GENERAL_EXPRESSION_MODE_EDIT_LIST_ELM;
                                            String line = listElementContent.get(id);
                                            generalExpressionEdit.setText(line);
                                            generalExpressionEdit.setSelection(line.length());
                                            generalExpressionSet.setText(R.string.create_vector_range_set);
                                            removeElmFromListButton.setEnabled(true);
                                            removeElmFromListButton.setVisibility(View.VISIBLE);
                                            generalExpressionEdit.requestFocus();
                                        }
                                    }
                                }
                            });
                            // The new element is appended to the grid and to the end of both
                            // lists, so its index is the same in all of them.
                            clearAllFromListButton.setEnabled(true);
                            clearAllFromListButton.setVisibility(View.VISIBLE);
                            listElementViews.addView(newElement, lParams);
                            listElementStorage.addLast(newElement);
                            listElementContent.addLast(expression);
                            // The line is cleared so the next element can be typed straight away.
                            generalExpressionEdit.setText("");
                        }else Toast.makeText(mainFrame, "Enter some expression in the field.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case GENERAL_EXPRESSION_MODE_EDIT_LIST_ELM:{
                        if (!expression.isEmpty()){
                            // The label is shortened by the same rule as when an element is added,
                            // so an edited element looks like a newly added one.
                            TextView targetElm = listElementStorage.get(currentListElementId);
                            float length = expression.length()*fontWidth;
                            if (length < preferredWidth - 20) targetElm.setText(expression);
                            else {
                                int  numSymbols = Math.max(0, (int)((preferredWidth - 20 - 3.0f*fontWidth)/fontWidth));
                                String  line = expression.substring(0, numSymbols) + "...";
                                targetElm.setText(line);
                            }
                            // Removing and inserting at the same index replaces the stored
                            // expression, leaving the list length and every other element's index
                            // unchanged.
                            listElementContent.remove(currentListElementId);
                            listElementContent.add(currentListElementId, expression);
                            // After the edit the keyboard goes back to adding mode: index reset,
                            // button relabelled to add, and the remove button hidden.
                            currentListElementId = -1;
                            currentGeneralExpressionMode = GENERAL_EXPRESSION_MODE_ADD_ELM_TO_LIST;
                            generalExpressionSet.setText(R.string.create_vector_range_add);
                            generalExpressionEdit.setText("");
                            generalExpressionEdit.requestFocus();
                            removeElmFromListButton.setVisibility(View.GONE);
                            removeElmFromListButton.setEnabled(false);
                            clearAllFromListButton.setEnabled(true);
                            clearAllFromListButton.setVisibility(View.VISIBLE);
                        }else Toast.makeText(mainFrame, "Enter some expression or remove element.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Reached for mode 0 and for the expression mode: nothing is stored, and the
                    // shared block is only hidden with focus moved to the name line.
                    default:
                        vectorNameEdit.requestFocus();
                        generalExpressionEditBlock.setVisibility(View.GONE);
                        generalExpressionEditBlock.setEnabled(false);
                        break;
                }
                break;
            }
            //Button reacts by switching to keyboard layout 5...
            case R.id.create_vector_return:{
                // Leaves this keyboard for the tool menu keyboard; the entered values stay in this
                // keyboard's views and are not sent.
                keyboardManager.setKeyboard(KeyboardManager.TOOL_MENU);
                break;
            }
            //Button reacts to hiding the keyboard GUI...
            case R.id.create_vector_hide:{
                keyboardManager.hideKeyboard();
                break;
            }
            //Button reacts to enter request for further processing...
            case R.id.create_vector_enter:{
                // Builds and sends the definition line; nothing is sent when a required part is
                // missing.
                processInput();
                break;
            }
        }
    }
    //It finalizes editing or removing list mode elements returning the keyboard to the adding mode again...
    private void finalizeRemoveListModeElement(){
        // Shared by single removal and clear-all: with no element selected, the shared line is
        // emptied and its button goes back to adding new elements.
        currentListElementId = -1;
        currentGeneralExpressionMode = GENERAL_EXPRESSION_MODE_ADD_ELM_TO_LIST;
        generalExpressionEdit.setText("");
        generalExpressionEdit.requestFocus();
        generalExpressionSet.setText(R.string.create_vector_range_add);
        removeElmFromListButton.setVisibility(View.GONE);
        removeElmFromListButton.setEnabled(false);
    }
    //This method generates the line to be sent for processing...
    private void processInput(){
        //Take name at first...
        String name = vectorNameEdit.getText().toString();
        // Every mode needs a name; without one only a toast appears and nothing is built.
        if (!name.isEmpty()){
            StringBuilder inputLine = new StringBuilder(name);
            switch (currentVectorCreationMode){
                //In this mode we have all 3 main edit boxes for the new vector creation such as start, step and end values...
                case VECTOR_CREATING_MODE_INTERVAL:{
                    // Example: start "0", step "1" and end "10" give "v = <0:10>", while step
                    // "0.5" gives "v = <0:0.5:10>".
                    inputLine.append(" = <");
                    //Add start value at 'xxx < ...'
                    String startValue = rangeStartEdit.getText().toString();
                    if (!startValue.isEmpty()) inputLine.append(startValue);
                    else{
                        Toast.makeText(mainFrame, "Enter start value for the interval!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    inputLine.append(":");
                    //Add step value if it set to other value than default 1...
                    String step = rangeStepEdit.getText().toString();
                    // The step is written only when it is neither "1" nor empty, so the two-part
                    // form always means step 1.
                    if (!step.equals("1") && !step.isEmpty()){
                        inputLine.append(step);
                        inputLine.append(":");
                    }
                    //Add end value 'xxx:sss:end>'
                    String endValue = rangeEndEdit.getText().toString();
                    if (!endValue.isEmpty()) inputLine.append(endValue);
                    else{
                        Toast.makeText(mainFrame, "Enter end value for the interval!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    inputLine.append(">");
                    break;
                }
                //In this mode we have in general one main edit box for the new vector element generation or modifying...
                case VECTOR_CREATING_MODE_LIST:{
                    //Add start symbol at the beginning of the list vector definition line...
                    inputLine.append(" = <");
                    // Elements are joined in list order with ", " between them and ">" after the
                    // last; for example "1", "x" and "2" give "v = <1, x, 2>".
                    if (!listElementContent.isEmpty()){
                        for(int i = 0; i < listElementContent.size(); i++){
                            inputLine.append(listElementContent.get(i));
                            inputLine.append(i != listElementContent.size() - 1? ", ": ">");
                        }
                    }else{
                        Toast.makeText(mainFrame, "There is no elements in list...", Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                //This mode may use the input vector field and/or general expression for the objective vector creation...
                case VECTOR_CREATING_MODE_EXPRESSION:{
                    //add input vector if it defined, as square brackets of vector name...
                    String inputVectorName = inputVectorEdit.getText().toString();
                    // An input vector is written in square brackets right after the name; for
                    // example input "a" and expression "a*2" give "v[a] = a*2", and with no input
                    // the line is "v = a*2".
                    if (!inputVectorName.isEmpty()){
                        inputLine.append("[");
                        inputLine.append(inputVectorName);
                        inputLine.append("]");
                    }
                    inputLine.append(" = ");
                    //add objective vector definition line...
                    String inputExpression = generalExpressionEdit.getText().toString();
                    if (!inputExpression.isEmpty()) inputLine.append(inputExpression);
                    else{
                        Toast.makeText(mainFrame, "Enter some expression!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                //no vector creating mode selected...
                default:return;
            }
            // The toast confirms only that the line was handed to the keyboard manager, not that
            // the definition was accepted.
            keyboardManager.processUserInput(inputLine.toString());
            Toast.makeText(mainFrame, "request sent for processing.", Toast.LENGTH_LONG).show();
        }else Toast.makeText(mainFrame, "Enter name of the vector!", Toast.LENGTH_LONG).show();
    }
    //This method returns to the keyboard manager the View object of the keyboard...
    static View getInstanceView(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel){
        // A new keyboard object is built on every call; the listeners it registers on its own
        // views keep it reachable for as long as the returned view is in use.
        VectorCreatingKeyboard instance = new VectorCreatingKeyboard(keyboardManager, mainFrame, parentPanel);
        return instance.vectorManageKeyboard;
    }
}
