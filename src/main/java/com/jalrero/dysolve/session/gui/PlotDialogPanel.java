/*
 * Drives an Android dialog where the user builds two text expressions, one for the X axis and one
 * for the Y axis, and hands them to PlotPreviewPanel to draw a new plot or add to an existing one.
 * The expressions can be typed by hand or built by picking named components from two spinners
 * filled from DataBase. They can also be wrapped with index or argument text from collapsible
 * blocks, or, for X, generated from a start/end/step range. A spinner pick records whether the
 * chosen component is an array or a function, and the index-block buttons later read that type to
 * choose brackets or parentheses. Every button goes through the single onClick switch, and when
 * the preview returns RESULT_OK the dialog closes itself.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.components.Array;
import com.jalrero.dysolve.core.components.MathFunction;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Matrix;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.components.Vector;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;

import java.util.LinkedList;

/**
 * Activity that is its own click listener for every button it wires up, so a new button needs both
 * a listener registration in initializeWindowComponents and a case in onClick.
 */
public class PlotDialogPanel extends Activity implements View.OnClickListener {

    /**
     * Component type codes held in currentInputType and currentOutputType; NONE means no index or
     * argument suffix is added when an index block is closed.
     */
    private static final int NONE = 0;
    private static final int FUNCTION = 1;
    private static final int ARRAY = 2;

    /**
     * Static, so the last chosen types are shared by every instance of this dialog and outlive it;
     * they change only when a non-prompt spinner entry is picked while the matching index block is
     * hidden.
     */
    private static int currentInputType;
    private static int currentOutputType;

    private EditText rangeStartValue;
    private EditText rangeEndValue;
    private EditText rangeStepValue;

    /**
     * Each flag turns true on the first focus change of its edit box, when the placeholder text is
     * cleared (for step, replaced by 0.1); until then the range button treats the box as not
     * filled in.
     */
    private boolean rangeStartDefined;
    private boolean rangeEndDefined;
    private boolean rangeStepDefined;

    private EditText inputIndexes;
    private EditText outputIndexes;
    private EditText inputExpressionEdit;
    private EditText outputExpressionEdit;

    /**
     * Hold the spinner entries in the same order as the names shown, so spinner position p maps to
     * list index p - 1, with position 0 being the prompt.
     */
    LinkedList<MathUnit> inputDataSet;
    LinkedList<MathUnit> outputDataSet;

    /**
     * Number of equal intervals used when the typed step is wider than the whole range; it is
     * public and static, so a change affects every later range build.
     */
    public static int numOfRangeIntervals = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeWindowComponents, since that method looks up
        // every view by id and findViewById returns null for views not yet inflated.
        setContentView(R.layout.plot_dialog);
        initializeWindowComponents();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; ids not listed reach default and are ignored.
        switch (view.getId()) {
            case R.id.plot_dlg_general_info: {
                // Each of the five info buttons opens HTML_Viewer on a different bundled guide
                // page, passed through the url extra.
                Intent i = new Intent(this, HTML_Viewer.class);
                i.putExtra("url", "file:///android_asset/special_guides/src/2D_plot_general_en.html");
                startActivity(i);
            }
            break;
            case R.id.plot_dlg_input_expression_info: {
                Intent i = new Intent(this, HTML_Viewer.class);
                i.putExtra("url", "file:///android_asset/special_guides/src/2D_plot_x_axis_en.html");
                startActivity(i);
            }
            break;
            case R.id.plot_dlg_input_index_info: {
                Intent i = new Intent(this, HTML_Viewer.class);
                i.putExtra("url", "file:///android_asset/special_guides/src/2D_plot_x_axis_indexes_en.html");
                startActivity(i);
            }
            break;
            case R.id.plot_dlg_output_expression_info: {
                Intent i = new Intent(this, HTML_Viewer.class);
                i.putExtra("url", "file:///android_asset/special_guides/src/2D_plot_y_axis_en.html");
                startActivity(i);
            }
            break;
            case R.id.plot_dlg_output_index_info: {
                Intent i = new Intent(this, HTML_Viewer.class);
                i.putExtra("url", "file:///android_asset/special_guides/src/2D_plot_y_axis_indexes_en.html");
                startActivity(i);
            }
            break;
            case R.id.plot_dlg_show_input_indexes: {
                // Before the block is shown, its caption is set from the type recorded by the last
                // input spinner pick, so it reads arguments for a function and indexes for an
                // array; with NONE the caption keeps its current text.
                switch (currentInputType) {
                    case FUNCTION: {
                        TextView specifyDataCaption = (TextView) findViewById(R.id.plot_dlg_input_index_caption);
                        specifyDataCaption.setText(R.string.plot_dlg_arguments);
                    }
                    break;
                    case ARRAY: {
                        TextView specifyDataCaption = (TextView) findViewById(R.id.plot_dlg_input_index_caption);
                        specifyDataCaption.setText(R.string.plot_dlg_indexes);
                    }
                    break;
                    default:
                        break;
                }
                // show input indexes block
                LinearLayout inputIndexControlBlock = (LinearLayout) findViewById(R.id.plot_dlg_input_index_block);
                inputIndexControlBlock.setVisibility(View.VISIBLE);
                inputIndexControlBlock.setEnabled(true);
                // set selection to the first element in spinner list
                Spinner DBlist = (Spinner) findViewById(R.id.plot_dlg_input_components);
                // Resetting the spinner to the prompt entry means the next pick, even of the same
                // component, is reported as a new selection, and while the block is visible it
                // lands in the index box.
                DBlist.setSelection(0);
            }
            break;
            case R.id.plot_dlg_hide_input_indexes: {
                // Closing the block moves its text into the X expression at the cursor: with
                // indexes 1:3 and an ARRAY type, expression v with the cursor at its end becomes
                // v[1:3], and a FUNCTION type gives v(1:3).
                String indexes = inputIndexes.getText().toString();
                String inputExpression = inputExpressionEdit.getText().toString();
                // Nothing is inserted if either box is empty or the type is NONE; the index box is
                // not cleared, so reopening the block shows the old text.
                if (!indexes.isEmpty() && !inputExpression.isEmpty()) {
                    int pos = inputExpressionEdit.getSelectionStart();
                    switch (currentInputType) {
                        case FUNCTION: {
                            inputExpressionEdit.getText().insert(pos, "(" + indexes + ")");
                        }
                        break;
                        case ARRAY: {
                            inputExpressionEdit.getText().insert(pos, "[" + indexes + "]");
                        }
                        break;
                        default:
                            break;
                    }
                }
                // The block is hidden in every case, which also switches later spinner picks back
                // to inserting into the expression.
                LinearLayout inputIndexControlBlock = (LinearLayout) findViewById(R.id.plot_dlg_input_index_block);
                inputIndexControlBlock.setVisibility(View.GONE);
                inputIndexControlBlock.setEnabled(false);
            }
            break;
            case R.id.plot_dlg_get_from_range: {
                // Builds a range expression of the form <start:step:end> from the three range
                // boxes.
                String startValue = rangeStartValue.getText().toString();
                String endValue = rangeEndValue.getText().toString();
                String stepValue;
                // Until the step box has had focus, its placeholder is ignored and 0.1 is used.
                if (rangeStepDefined)
                    stepValue = rangeStepValue.getText().toString();
                else
                    stepValue = "0.1";
                // Runs only when both the start and end boxes have been focused and are non-empty;
                // otherwise the click does nothing and shows no message.
                if (!startValue.isEmpty() && !endValue.isEmpty() &&
                        rangeStartDefined && rangeEndDefined) {
                    double startX;
                    double endX;
                    double step;
                    try {
                        startX = Double.valueOf(startValue);
                    } catch (NumberFormatException ex) {
                        Toast.makeText(getApplicationContext(), "can't parse \"" + startValue + "\" !",
                                Toast.LENGTH_LONG).show();
                        // This break leaves the outer switch case, so a parse failure stops the
                        // build right after the toast.
                        break;
                    }
                    try {
                        endX = Double.valueOf(endValue);
                    } catch (NumberFormatException ex) {
                        Toast.makeText(getApplicationContext(), "can't parse \"" + endValue + "\" !",
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    try {
                        step = Double.valueOf(stepValue);
                    } catch (NumberFormatException ex) {
                        Toast.makeText(getApplicationContext(), "can't parse \"" + stepValue + "\" !",
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Equal ends would give a zero-width range, so they are refused.
                    if (startX == endX) {
                        Toast.makeText(getApplicationContext(), "Start and End values should be different!",
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    // A step larger than the whole span is replaced by span / numOfRangeIntervals:
                    // start 0, end 1, step 5 gives 1.0 / 10 = 0.1, so the result is <0:0.1:1>. A
                    // negative step, or one whose sign differs from the span, is kept as long as
                    // its size fits.
                    if (Math.abs(step) > Math.abs(endX - startX)) {
                        stepValue = Double.toString((endX - startX) / numOfRangeIntervals);
                    }
                    // Start and end are written as typed, not as parsed numbers, while a replaced
                    // step is written by Double.toString.
                    String inputData = "<" + startValue + ":" + stepValue + ":" + endValue + ">";
                    // The X expression text is replaced rather than inserted at the cursor, and
                    // the same text is also written into the output index box.
                    inputExpressionEdit.setText(inputData);
                    outputIndexes.setText(inputData);
                }
            }
            break;
            case R.id.plot_dlg_show_output_indexes: {
                // Same caption choice as for the input block, driven by the type recorded from the
                // last Y spinner pick.
                switch (currentOutputType) {
                    case FUNCTION: {
                        TextView specifyDataCaption = (TextView) findViewById(R.id.plot_dlg_output_index_caption);
                        specifyDataCaption.setText(R.string.plot_dlg_arguments);
                    }
                    break;
                    case ARRAY: {
                        TextView specifyDataCaption = (TextView) findViewById(R.id.plot_dlg_output_index_caption);
                        specifyDataCaption.setText(R.string.plot_dlg_indexes);
                    }
                    break;
                    default:
                        break;
                }
                // show output indexes block
                LinearLayout outputIndexControlBlock = (LinearLayout) findViewById(R.id.plot_dlg_output_index_block);
                outputIndexControlBlock.setVisibility(View.VISIBLE);
                outputIndexControlBlock.setEnabled(true);
                // set selection to the first element in spinner list
                Spinner DBlist = (Spinner) findViewById(R.id.plot_dlg_output_components);
                DBlist.setSelection(0);
            }
            break;
            case R.id.plot_dlg_hide_output_indexes: {
                // Same move as on the X side: for example, indexes x with a FUNCTION type turn
                // expression f into f(x) when the cursor is at its end.
                String indexes = outputIndexes.getText().toString();
                String outputExpression = outputExpressionEdit.getText().toString();
                if (!indexes.isEmpty() && !outputExpression.isEmpty()) {
                    int pos = outputExpressionEdit.getSelectionStart();
                    switch (currentOutputType) {
                        case FUNCTION: {
                            outputExpressionEdit.getText().insert(pos, "(" + indexes + ")");
                        }
                        break;
                        case ARRAY: {
                            outputExpressionEdit.getText().insert(pos, "[" + indexes + "]");
                        }
                        break;
                        default:
                            break;
                    }
                }
                LinearLayout outputIndexControlBlock = (LinearLayout) findViewById(R.id.plot_dlg_output_index_block);
                outputIndexControlBlock.setVisibility(View.GONE);
                outputIndexControlBlock.setEnabled(false);
            }
            break;
            case R.id.plot_dlg_plot_new: {
                try {
                    // getPlotData shows its own toast and returns null when either expression is
                    // empty, so no preview starts in that case.
                    String[] dataSet = getPlotData();
                    if (dataSet != null) {
                        // The preview receives the raw expression strings plus the action plot;
                        // the add-to-existing case differs only by sending plotAdd. Request code 1
                        // is the one onActivityResult checks.
                        Intent i = new Intent(this, PlotPreviewPanel.class);
                        i.putExtra("input", dataSet[0]);
                        i.putExtra("output", dataSet[1]);
                        i.putExtra("action", "plot");
                        startActivityForResult(i, 1);
                    }
                } catch (ComponentNotFoundException e) {
                    // Both exceptions declared by getPlotData are shown as toasts with their
                    // toString text, and the dialog stays open.
                    Toast.makeText(getApplicationContext(), e.toString(),
                            Toast.LENGTH_LONG).show();
                } catch (InputParseException e) {
                    Toast.makeText(getApplicationContext(), e.toString(),
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.plot_dlg_add_to_existing: {
                try {
                    String[] dataSet = getPlotData();
                    if (dataSet != null) {
                        Intent i = new Intent(this, PlotPreviewPanel.class);
                        i.putExtra("input", dataSet[0]);
                        i.putExtra("output", dataSet[1]);
                        i.putExtra("action", "plotAdd");
                        startActivityForResult(i, 1);
                    }
                } catch (ComponentNotFoundException e) {
                    Toast.makeText(getApplicationContext(), e.toString(),
                            Toast.LENGTH_LONG).show();
                } catch (InputParseException e) {
                    Toast.makeText(getApplicationContext(), e.toString(),
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.plot_dlg_back: {
                // Closes the dialog without starting any plot.
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    // after the preview panel finished
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the preview panel, is handled; any result other than RESULT_OK
        // leaves the dialog open with its expressions intact for another try.
        switch (requestCode) {
            case 1: {
                // check that request for preview panel delivered "RESULT_OK"
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
            }
            break;
            case 0:
            default:
                break;
        }
    }

    private String[] getPlotData()
            throws ComponentNotFoundException, InputParseException {
        // Returns {X expression, Y expression} when both are non-empty. Otherwise it toasts which
        // axis is missing, checking X first, and returns null; the text is passed on unparsed.
        String inputExpression = inputExpressionEdit.getText().toString();
        String outputExpression = outputExpressionEdit.getText().toString();
        if (!inputExpression.isEmpty()) {
            if (!outputExpression.isEmpty()) {
                return new String[]{inputExpression, outputExpression};
            } else
                Toast.makeText(getApplicationContext(), "enter valid expression for Y axis!",
                        Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(getApplicationContext(), "enter valid expression for X axis!",
                    Toast.LENGTH_LONG).show();

        return null;
    }


    /**
     * Wires every view once, called from onCreate; the final locals are captured by the spinner
     * listeners, which change the visibility of the show-index buttons and the range button.
     */
    private void initializeWindowComponents() {

        // button "plot new"
        Button plotButton = (Button) findViewById(R.id.plot_dlg_plot_new);
        plotButton.setOnClickListener(this);

        // button "add to existing"
        Button addButton = (Button) findViewById(R.id.plot_dlg_add_to_existing);
        addButton.setOnClickListener(this);

        // "back" button
        Button backButton = (Button) findViewById(R.id.plot_dlg_back);
        backButton.setOnClickListener(this);

        // initialize the min range entry edit box
        rangeStartValue = (EditText) findViewById(R.id.plot_dlg_range_start);
        // The box starts with placeholder text from resources; the focus listener clears it once,
        // on the first focus change in either direction, and marks the value as defined.
        rangeStartValue.setText(R.string.plot_dlg_x_min);
        rangeStartValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!rangeStartDefined) {
                    rangeStartValue.setText("");
                    rangeStartDefined = true;
                }
            }
        });

        // initialize the max range entry edit box
        rangeEndValue = (EditText) findViewById(R.id.plot_dlg_range_end);
        rangeEndValue.setText(R.string.plot_dlg_x_max);
        rangeEndValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!rangeEndDefined) {
                    rangeEndValue.setText("");
                    rangeEndDefined = true;
                }
            }
        });

        // initialize the range step entry edit box
        rangeStepValue = (EditText) findViewById(R.id.plot_dlg_range_step);
        rangeStepValue.setText(R.string.plot_dlg_step);
        // Unlike start and end, the step placeholder is replaced by 0.1 rather than cleared,
        // matching the default the range button uses.
        rangeStepValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!rangeStepDefined) {
                    rangeStepValue.setText("0.1");
                    rangeStepDefined = true;
                }
            }
        });

        // initialize the input indexes entry edit box
        inputIndexes = (EditText) findViewById(R.id.plot_dlg_input_indexes);

        // initialize the "x axis expression" entry edit box
        inputExpressionEdit = (EditText) findViewById(R.id.plot_dlg_input_expression);

        // button that shows the input indexes block
        final ImageButton showInputIndexes = (ImageButton) findViewById(R.id.plot_dlg_show_input_indexes);
        showInputIndexes.setOnClickListener(this);
        // Hidden until an input spinner pick identifies an array or a function.
        showInputIndexes.setVisibility(View.GONE);
        showInputIndexes.setEnabled(false);

        // button that moves the input indexes into the x axis expression
        Button hideInputIndexes = (Button) findViewById(R.id.plot_dlg_hide_input_indexes);
        hideInputIndexes.setOnClickListener(this);

        // initialize the input data-base components list
        final Spinner inputComponents = (Spinner) findViewById(R.id.plot_dlg_input_components);
        // Components are read from DataBase once, here, into this dialog's own list; components
        // added later do not appear until the dialog is created again.
        inputDataSet = new LinkedList<>();
        inputDataSet.addAll(DataBase.getSpecificComponentList(Variable.class));
        inputDataSet.addAll(DataBase.getSpecificComponentList(MathFunction.class));
        inputDataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
        inputDataSet.addAll(DataBase.getSpecificComponentList(Matrix.class));
        // Slot 0 holds the prompt, so the array is one longer than the component list and each
        // name is shifted up by one.
        String[] componentNames = new String[inputDataSet.size() + 1];
        componentNames[0] = "choose from list:";
        int i;
        for (i = 0; i < inputDataSet.size(); i++) {
            // The spinner shows each component's toString text, while the text inserted into
            // expressions comes from getName.
            componentNames[i + 1] = inputDataSet.get(i).toString();
        }
        ArrayAdapter<String> inputDbContent = new ArrayAdapter<>(this,
                R.layout.basic_spinner_item_02, componentNames);
        inputDbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
        inputComponents.setAdapter(inputDbContent);
        inputComponents.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the prompt, which is also the initial selection the
                        // spinner reports once its adapter is set, so it inserts nothing.
                        if (position != 0) {
                            String name = inputDataSet.get(position - 1).getName();
                            // check if input indexes block is visible
                            LinearLayout inputIndexControlBlock =
                                    (LinearLayout) findViewById(R.id.plot_dlg_input_index_block);
                            // While the index block is open, the picked name goes into the index
                            // box at its cursor and the recorded type is left unchanged, so a name
                            // used as an index does not change the bracket style.
                            if (inputIndexControlBlock.getVisibility() == View.VISIBLE) {
                                int pos = inputIndexes.getSelectionStart();
                                inputIndexes.getText().insert(pos, name);
                            } else {
                                // Otherwise the name goes into the X expression at its cursor and
                                // the component sets the type; Array is tested before
                                // MathFunction, so an object matching both counts as ARRAY.
                                int pos = inputExpressionEdit.getSelectionStart();
                                inputExpressionEdit.getText().insert(pos, name);
                                // check the type of the component
                                MathUnit component = inputDataSet.get(position - 1);
                                if (component != null && component instanceof Array) {
                                    currentInputType = ARRAY;
                                    showInputIndexes.setImageResource(R.drawable.plot_dlg_indexes);
                                    showInputIndexes.setVisibility(View.VISIBLE);
                                    showInputIndexes.setEnabled(true);
                                    TextView specifyDataCaption =
                                            (TextView) findViewById(R.id.plot_dlg_input_index_caption);
                                    specifyDataCaption.setText(R.string.plot_dlg_indexes);
                                } else if (component != null && component instanceof MathFunction) {
                                    currentInputType = FUNCTION;
                                    showInputIndexes.setImageResource(R.drawable.plot_dlg_arguments);
                                    showInputIndexes.setVisibility(View.VISIBLE);
                                    showInputIndexes.setEnabled(true);
                                    TextView specifyDataCaption =
                                            (TextView) findViewById(R.id.plot_dlg_input_index_caption);
                                    specifyDataCaption.setText(R.string.plot_dlg_arguments);
                                } else {
                                    // A component that is neither an Array nor a MathFunction
                                    // resets the type to NONE and hides the show-index button.
                                    currentInputType = NONE;
                                    showInputIndexes.setVisibility(View.GONE);
                                    showInputIndexes.setEnabled(false);
                                }
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });

        // hide input indexes block
        LinearLayout inputIndexControlBlock = (LinearLayout) findViewById(R.id.plot_dlg_input_index_block);
        // Both index blocks start hidden, so the first spinner picks go into the expressions.
        inputIndexControlBlock.setVisibility(View.GONE);
        inputIndexControlBlock.setEnabled(false);

        // initialize the "y axis expression" entry edit box
        outputExpressionEdit = (EditText) findViewById(R.id.plot_dlg_output_expression);

        // initialize the output indexes entry edit box
        outputIndexes = (EditText) findViewById(R.id.plot_dlg_output_indexes);

        // button that shows the output indexes block
        final ImageButton showOutputIndexes = (ImageButton) findViewById(R.id.plot_dlg_show_output_indexes);
        showOutputIndexes.setOnClickListener(this);
        showOutputIndexes.setVisibility(View.GONE);
        showOutputIndexes.setEnabled(false);

        // button that moves the output indexes into the y axis expression
        Button hideOutputIndexes = (Button) findViewById(R.id.plot_dlg_hide_output_indexes);
        hideOutputIndexes.setOnClickListener(this);

        // button "get from range"
        final Button getFromRange = (Button) findViewById(R.id.plot_dlg_get_from_range);
        getFromRange.setOnClickListener(this);
        // The range button starts hidden and is shown only after a Y spinner pick of a
        // MathFunction.
        getFromRange.setVisibility(View.GONE);
        getFromRange.setEnabled(false);

        // initialize the output data-base components list
        final Spinner outputComponents = (Spinner) findViewById(R.id.plot_dlg_output_components);
        // A separate list built from the same four DataBase queries backs the Y spinner, so each
        // spinner's positions map into its own list.
        outputDataSet = new LinkedList<>();
        outputDataSet.addAll(DataBase.getSpecificComponentList(Variable.class));
        outputDataSet.addAll(DataBase.getSpecificComponentList(MathFunction.class));
        outputDataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
        outputDataSet.addAll(DataBase.getSpecificComponentList(Matrix.class));
        componentNames = new String[outputDataSet.size() + 1];
        componentNames[0] = "choose from list:";
        for (i = 0; i < outputDataSet.size(); i++) {
            componentNames[i + 1] = outputDataSet.get(i).toString();
        }
        ArrayAdapter<String> outputDbContent = new ArrayAdapter<>(this,
                R.layout.basic_spinner_item_02, componentNames);
        outputDbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
        outputComponents.setAdapter(outputDbContent);
        outputComponents.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position != 0) {
                            String name = outputDataSet.get(position - 1).getName();
                            // check if output indexes block is visible
                            LinearLayout outputIndexControlBlock =
                                    (LinearLayout) findViewById(R.id.plot_dlg_output_index_block);
                            // As on the X side, an open index block takes the name and leaves
                            // currentOutputType unchanged.
                            if (outputIndexControlBlock.getVisibility() == View.VISIBLE) {
                                int pos = outputIndexes.getSelectionStart();
                                outputIndexes.getText().insert(pos, name);
                            } else {
                                int pos = outputExpressionEdit.getSelectionStart();
                                outputExpressionEdit.getText().insert(pos, name);
                                // check the type of the component
                                MathUnit component = outputDataSet.get(position - 1);
                                // An array pick on the Y side also hides the range button, while a
                                // pick of any other non-function kind sets NONE and leaves the
                                // range button as it was.
                                if (component != null && component instanceof Array) {
                                    currentOutputType = ARRAY;
                                    showOutputIndexes.setImageResource(R.drawable.plot_dlg_indexes);
                                    showOutputIndexes.setVisibility(View.VISIBLE);
                                    showOutputIndexes.setEnabled(true);
                                    TextView specifyDataCaption =
                                            (TextView) findViewById(R.id.plot_dlg_output_index_caption);
                                    specifyDataCaption.setText(R.string.plot_dlg_indexes);
                                    Button getFromRange = (Button) findViewById(R.id.plot_dlg_get_from_range);
                                    getFromRange.setVisibility(View.GONE);
                                    getFromRange.setEnabled(false);
                                } else if (component != null && component instanceof MathFunction) {
                                    currentOutputType = FUNCTION;
                                    showOutputIndexes.setImageResource(R.drawable.plot_dlg_arguments);
                                    showOutputIndexes.setVisibility(View.VISIBLE);
                                    showOutputIndexes.setEnabled(true);
                                    TextView specifyDataCaption =
                                            (TextView) findViewById(R.id.plot_dlg_output_index_caption);
                                    specifyDataCaption.setText(R.string.plot_dlg_arguments);
                                    Button getFromRange = (Button) findViewById(R.id.plot_dlg_get_from_range);
                                    getFromRange.setVisibility(View.VISIBLE);
                                    getFromRange.setEnabled(true);
                                } else {
                                    currentOutputType = NONE;
                                    showOutputIndexes.setVisibility(View.GONE);
                                    showOutputIndexes.setEnabled(false);
                                }
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });

        // hide output indexes block
        LinearLayout outputIndexControlBlock = (LinearLayout) findViewById(R.id.plot_dlg_output_index_block);
        outputIndexControlBlock.setVisibility(View.GONE);
        outputIndexControlBlock.setEnabled(false);

        // initialize the "general info" button
        ImageButton generalGuide = (ImageButton) findViewById(R.id.plot_dlg_general_info);
        // Each info button has its own onClick case that opens the matching guide page.
        generalGuide.setOnClickListener(this);
        // initialize the "input expression info" button
        ImageButton inputExpressionGuide = (ImageButton) findViewById(R.id.plot_dlg_input_expression_info);
        inputExpressionGuide.setOnClickListener(this);
        // initialize the "output expression info" button
        ImageButton outputExpressionGuide = (ImageButton) findViewById(R.id.plot_dlg_output_expression_info);
        outputExpressionGuide.setOnClickListener(this);
        // initialize the "input index info" button
        ImageButton inputIndexGuide = (ImageButton) findViewById(R.id.plot_dlg_input_index_info);
        inputIndexGuide.setOnClickListener(this);
        // initialize the "output index info" button
        ImageButton outputIndexGuide = (ImageButton) findViewById(R.id.plot_dlg_output_index_info);
        outputIndexGuide.setOnClickListener(this);

    }
}
