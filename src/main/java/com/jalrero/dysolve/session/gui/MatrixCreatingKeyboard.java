/*
 * Builds and runs an on-screen panel for defining a matrix, either cell by cell in a grid or by
 * one initializing expression, then turns the user's input into a text command for the keyboard
 * manager. getInstanceView is the only way to build the panel: it runs the constructor, which
 * inflates the layout and wires every listener, and returns the root view. In cell mode, the seek
 * bars reshape two parallel row lists, one of cell views and one of cell texts, and the grid is
 * redrawn from them. Clicking a cell records its row and column and opens the shared expression
 * edit; "Set" writes the text back to that cell. Enter assembles either "name = {a,b; c,d}" or
 * "name[rowVec, colVec] = expr" and passes it on.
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
import android.widget.SeekBar;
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
 * One object serves as the click listener for every button and as the listener for both seek bars,
 * so onClick and onProgressChanged branch on the view id rather than on the listener instance.
 */
class MatrixCreatingKeyboard implements Button.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * These values equal positions in the mode spinner: position 1 selects cell-by-cell entry and
     * position 2 selects expression entry. Position 0, and the field's default of 0, mean no mode
     * is chosen, and processInput then does nothing.
     */
    private static final int MATRIX_CREATING_MODE_BY_ELEMENTS = 1;
    private static final int MATRIX_CREATING_MODE_EXPRESSION = 2;

    /**
     * These values say what the shared expression edit is doing: filling one grid cell, or holding
     * the expression for the whole matrix. The code sets -1 when neither applies, for example
     * after Set or after the grid is rebuilt.
     */
    private static final int GENERAL_EXPRESSION_MODE_EDIT_LIST_ELM = 1;
    private static final int GENERAL_EXPRESSION_MODE_EXPRESSION = 2;

    /**
     * Starts at 0, so Enter returns silently until the user picks a mode in the mode spinner.
     */
    private int currentMatrixCreationMode;
    private int currentGeneralExpressionMode;

    /**
     * Each flag is set when a spinner's touch listener replaces that spinner's adapter. The
     * spinner's next onItemSelected call sees the flag, clears it and returns, so that first
     * selection report after the list is rebuilt does not change the edit.
     */
    private boolean isNameSpinnerUpdated;
    private boolean isCompSpinnerUpdated;
    private boolean isInVecRowSpinnerUpdated;
    private boolean isInVecColSpinnerUpdated;

    private View matrixManageKeyboard;
    private EditText matrixNameEdit;
    private LinearLayout generalExpressionEditBlock;
    private EditText generalExpressionEdit;
    private Button generalExpressionSet;

    private LinearLayout byElementDefinitionBlock;

    /**
     * Two row-major lists that always have the same shape: the cell at [r][c] is shown by
     * elementStorage and its full text is held in elementContent. The view may show a shortened
     * text, so processInput always reads from elementContent. Every row in both lists has the same
     * length.
     */
    private LinkedList<LinkedList<TextView>> elementStorage;
    private LinkedList<LinkedList<String>> elementContent;

    /**
     * Position of the cell being edited. A cell click sets both values, and Set resets them to -1.
     * Before the first click they keep the Java default of 0.
     */
    private int currElementRowId;
    private int currElementColId;

    private TextView numRowsIndicator;
    private TextView numColsIndicator;
    private SeekBar numRowAdjuster;
    private SeekBar numColAdjuster;

    private GridLayout elementViews;

    /**
     * Scaled density taken from the display metrics, used to turn sp and dp sizes into pixels.
     */
    private float pixelScale;

    /**
     * Pixel width given to each grid cell. It is also the width the shortened cell text must fit
     * within.
     */
    private int preferredWidth;

    private Typeface elmTypeFace;
    /**
     * Pixel width of one character of the monospace cell font at fontSize. Because the font is
     * monospace, a text's width is this value times its length.
     */
    private float fontWidth;
    private static final int fontSize = 16; // sp

    private LinearLayout expressionDefinitionBlock;
    private EditText inputVectorRowsEdit;
    private EditText inputVectorColsEdit;

    private KeyboardManager keyboardManager;
    private MainFrame mainFrame;

    /**
     * Private, so instances are made only through getInstanceView. After that, the instance stays
     * alive through the listeners it registers on the inflated views.
     */
    private MatrixCreatingKeyboard(KeyboardManager manager, final MainFrame mainFrame, final ViewGroup parentPanel) {
        super();
        this.mainFrame = mainFrame;
        this.keyboardManager = manager;
        LayoutInflater inflater = mainFrame.getLayoutInflater();
        matrixManageKeyboard = inflater.inflate(R.layout.dysolve_keyboard_manage_matrices, parentPanel, false);
        matrixNameEdit = (EditText) matrixManageKeyboard.findViewById(R.id.create_matrix_name_edit);
        matrixNameEdit.requestFocus();
        ImageButton matrixNameInfo = (ImageButton) matrixManageKeyboard.findViewById(R.id.create_matrix_name_info);
        matrixNameInfo.setOnClickListener(this);
        final Spinner nameSelector = (Spinner) matrixManageKeyboard.findViewById(R.id.create_matrix_name_choose);
        nameSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The name list is rebuilt from the database on every touch, so matrices created
                // since the last touch show up. Slot 0 is an empty string and the stored matrix
                // names follow from index 1.
                LinkedList<MathUnit> dataSet = new LinkedList<>();
                dataSet.addAll(DataBase.getSpecificComponentList(Matrix.class));
                String[] componentNames = new String[dataSet.size() + 1];
                componentNames[0] = "";
                for (int i = 0; i < dataSet.size(); i++) {
                    componentNames[i + 1] = dataSet.get(i).getName();
                }
                ArrayAdapter<String> dbContent = new ArrayAdapter<String>(mainFrame, R.layout.basic_spinner_item_02, componentNames);
                dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
                nameSelector.setAdapter(dbContent);
                // Returning false does not consume the touch, so the spinner still opens its
                // dropdown with the new adapter.
                isNameSpinnerUpdated = true;
                return false;
            }
        });
        nameSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isNameSpinnerUpdated) {
                    isNameSpinnerUpdated = false;
                    return;
                }
                // The row view can be null, so the edit is only filled when one exists. The cursor
                // is then moved to the end of the chosen name.
                if (view != null) {
                    String name = parent.getItemAtPosition(position).toString();
                    matrixNameEdit.setText(name);
                    matrixNameEdit.setSelection(name.length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        generalExpressionEditBlock = (LinearLayout) matrixManageKeyboard.findViewById(R.id.create_matrix_edit_expression_block);
        generalExpressionEdit = (EditText) matrixManageKeyboard.findViewById(R.id.create_matrix_general_expression_edit);
        ImageButton generalExpressionInfo = (ImageButton) matrixManageKeyboard.findViewById(R.id.create_matrix_expression_info);
        generalExpressionInfo.setOnClickListener(this);
        generalExpressionSet = (Button) matrixManageKeyboard.findViewById(R.id.create_matrix_element_value_set);
        generalExpressionSet.setOnClickListener(this);
        final Spinner componentSelector = (Spinner) matrixManageKeyboard.findViewById(R.id.create_matrix_component_choose);
        componentSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LinkedList<MathUnit> dataSet = new LinkedList<>();
                // The list gathers variables, functions, vectors, matrices and arrays, in that
                // order, behind the leading empty slot.
                dataSet.addAll(DataBase.getSpecificComponentList(Variable.class));
                dataSet.addAll(DataBase.getSpecificComponentList(MathFunction.class));
                dataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
                dataSet.addAll(DataBase.getSpecificComponentList(Matrix.class));
                dataSet.addAll(DataBase.getSpecificComponentList(MathArray.class));
                String[] componentNames = new String[dataSet.size() + 1];
                componentNames[0] = "";

                for (int i = 0; i < dataSet.size(); i++) {
                    componentNames[i + 1] = dataSet.get(i).getName();
                }
                ArrayAdapter<String> dbContent = new ArrayAdapter<>(mainFrame, R.layout.basic_spinner_item_02, componentNames);
                dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
                componentSelector.setAdapter(dbContent);
                isCompSpinnerUpdated = true;
                return false;
            }
        });
        componentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isCompSpinnerUpdated) {
                    isCompSpinnerUpdated = false;
                    return;
                }
                if (view != null) {
                    String name = parent.getItemAtPosition(position).toString();
                    // The chosen name is inserted at the cursor instead of replacing the text, so
                    // an expression can be built from several components in turn.
                    int pos = generalExpressionEdit.getSelectionStart();
                    generalExpressionEdit.getText().insert(pos, name);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        byElementDefinitionBlock = (LinearLayout) matrixManageKeyboard.findViewById(R.id.create_matrix_def_elements_block);
        elementStorage = new LinkedList<>();
        elementContent = new LinkedList<>();
        numRowsIndicator = (TextView) matrixManageKeyboard.findViewById(R.id.create_matrix_num_rows_indicator);
        numRowsIndicator.setGravity(Gravity.CENTER);
        numColsIndicator = (TextView) matrixManageKeyboard.findViewById(R.id.create_matrix_num_cols_indicator);
        numColsIndicator.setGravity(Gravity.CENTER);
        numRowAdjuster = (SeekBar) matrixManageKeyboard.findViewById(R.id.create_matrix_num_rows_adjuster);
        // The default size is 3 by 3. Both progress values are set before the listeners are
        // attached, so these calls do not trigger updateElementList.
        numRowAdjuster.setProgress(3);
        numRowAdjuster.setOnSeekBarChangeListener(this);
        numRowsIndicator.setText(String.valueOf(numRowAdjuster.getProgress()));
        numColAdjuster = (SeekBar) matrixManageKeyboard.findViewById(R.id.create_matrix_num_cols_adjuster);
        numColAdjuster.setProgress(3);
        numColAdjuster.setOnSeekBarChangeListener(this);
        numColsIndicator.setText(String.valueOf(numColAdjuster.getProgress()));
        elementViews = (GridLayout) matrixManageKeyboard.findViewById(R.id.create_matrix_element_list);
        DisplayMetrics metrics = mainFrame.getResources().getDisplayMetrics();
        pixelScale = metrics.scaledDensity;

        // Cell width is estimated as densityDpi / scaledDensity, and then widened so that a whole
        // number of cells fills the screen. Example: densityDpi 480 and scale 3.0 give 160; a 1080
        // px width gives 6 columns, and the width becomes 1080 / 6 = 180.
        preferredWidth = (int) (metrics.densityDpi / pixelScale);
        int columnCount = metrics.widthPixels / preferredWidth;
        preferredWidth = metrics.widthPixels / columnCount;
        elementViews.setColumnCount(columnCount);
        Paint measureTool = new Paint(Paint.ANTI_ALIAS_FLAG);
        elmTypeFace = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        // The text size here is the raw number 16, and the result is multiplied by the scale
        // afterwards. Example: if "X" measures 10 at size 16 and the scale is 3, fontWidth is 30
        // px.
        measureTool.setTextSize(fontSize);
        measureTool.setTypeface(elmTypeFace);
        fontWidth = pixelScale * measureTool.measureText("X");

        expressionDefinitionBlock = (LinearLayout) matrixManageKeyboard.findViewById(R.id.create_matrix_def_expression_block);
        inputVectorRowsEdit = (EditText) matrixManageKeyboard.findViewById(R.id.create_matrix_input_vector_row_edit);
        inputVectorColsEdit = (EditText) matrixManageKeyboard.findViewById(R.id.create_matrix_input_vector_col_edit);
        ImageButton inputVectorInfo = (ImageButton) matrixManageKeyboard.findViewById(R.id.create_matrix_input_vector_info);
        inputVectorInfo.setOnClickListener(this);
        final Spinner inputRowVectorSelector = (Spinner) matrixManageKeyboard.findViewById(R.id.create_matrix_input_vector_row_choose);
        inputRowVectorSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LinkedList<MathUnit> dataSet = new LinkedList<>();
                dataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
                String[] componentNames = new String[dataSet.size() + 1];
                componentNames[0] = "";
                for (int i = 0; i < dataSet.size(); i++) {
                    componentNames[i + 1] = dataSet.get(i).getName();
                }
                ArrayAdapter<String> dbContent = new ArrayAdapter<>(mainFrame, R.layout.basic_spinner_item_02, componentNames);
                dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
                inputRowVectorSelector.setAdapter(dbContent);
                isInVecRowSpinnerUpdated = true;
                return false;
            }
        });
        inputRowVectorSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isInVecRowSpinnerUpdated) {
                    isInVecRowSpinnerUpdated = false;
                    return;
                }
                if (view != null) {
                    String name = parent.getItemAtPosition(position).toString();
                    inputVectorRowsEdit.setText(name);
                    inputVectorRowsEdit.setSelection(name.length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        final Spinner inputColVectorSelector = (Spinner) matrixManageKeyboard.findViewById(R.id.create_matrix_input_vector_col_choose);
        inputColVectorSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LinkedList<MathUnit> dataSet = new LinkedList<>();
                dataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
                String[] componentNames = new String[dataSet.size() + 1];
                componentNames[0] = "";
                for (int i = 0; i < dataSet.size(); i++) {
                    componentNames[i + 1] = dataSet.get(i).getName();
                }
                ArrayAdapter<String> dbContent = new ArrayAdapter<>(mainFrame, R.layout.basic_spinner_item_02, componentNames);
                dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
                inputColVectorSelector.setAdapter(dbContent);
                isInVecColSpinnerUpdated = true;
                return false;
            }
        });
        inputColVectorSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isInVecColSpinnerUpdated) {
                    isInVecColSpinnerUpdated = false;
                    return;
                }
                if (view != null) {
                    String name = parent.getItemAtPosition(position).toString();
                    inputVectorColsEdit.setText(name);
                    inputVectorColsEdit.setSelection(name.length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The spinner position is compared directly with the mode constants. Every choice first
        // hides all blocks, and then only the block for the new mode is shown.
        Spinner matrixCreatingModeSelector = (Spinner) matrixManageKeyboard.findViewById(R.id.create_matrix_mode_choose);
        matrixCreatingModeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // The hint is shown only when the user moves back to position 0 from a
                        // real mode, not on the first report while the mode is still 0.
                        if (currentMatrixCreationMode != 0) {
                            Toast.makeText(mainFrame, "Choose any of 2 following matrix creating modes.", Toast.LENGTH_LONG).show();
                            currentMatrixCreationMode = 0;
                            hideAllMatrixCreatingBlocks();
                        }
                        break;
                    case MATRIX_CREATING_MODE_BY_ELEMENTS:
                        currentMatrixCreationMode = MATRIX_CREATING_MODE_BY_ELEMENTS;
                        hideAllMatrixCreatingBlocks();
                        // On the first entry this builds the default grid from the seek bars. On
                        // later entries it reconciles the existing grid with them, keeping cell
                        // texts that still fit the size.
                        updateElementList();
                        byElementDefinitionBlock.setVisibility(View.VISIBLE);
                        byElementDefinitionBlock.setEnabled(true);
                        break;
                    case MATRIX_CREATING_MODE_EXPRESSION:
                        currentMatrixCreationMode = MATRIX_CREATING_MODE_EXPRESSION;
                        hideAllMatrixCreatingBlocks();
                        expressionDefinitionBlock.setVisibility(View.VISIBLE);
                        expressionDefinitionBlock.setEnabled(true);
                        // In expression mode the shared edit holds the whole-matrix expression.
                        // The Set button is hidden because no single cell is being edited, and the
                        // text is cleared so no old cell text is left behind.
                        currentGeneralExpressionMode = GENERAL_EXPRESSION_MODE_EXPRESSION;
                        generalExpressionEditBlock.setVisibility(View.VISIBLE);
                        generalExpressionEditBlock.setEnabled(true);
                        generalExpressionSet.setVisibility(View.GONE);
                        generalExpressionSet.setEnabled(false);
                        generalExpressionEdit.setText("");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ImageButton ret = (ImageButton) matrixManageKeyboard.findViewById(R.id.create_matrix_return);
        ret.setOnClickListener(this);
        ImageButton hide = (ImageButton) matrixManageKeyboard.findViewById(R.id.create_matrix_hide);
        hide.setOnClickListener(this);
        Button enter = (Button) matrixManageKeyboard.findViewById(R.id.create_matrix_enter);
        enter.setOnClickListener(this);

        // All blocks start hidden until a mode is chosen, which matches currentMatrixCreationMode
        // starting at 0.
        hideAllMatrixCreatingBlocks();
    }

    /**
     * Hides and disables the shared expression edit, the cell grid block and the input-vector
     * block. It leaves the mode fields unchanged, so callers set those themselves.
     */
    private void hideAllMatrixCreatingBlocks() {
        generalExpressionEditBlock.setVisibility(View.GONE);
        generalExpressionEditBlock.setEnabled(false);

        byElementDefinitionBlock.setVisibility(View.GONE);
        byElementDefinitionBlock.setEnabled(false);

        expressionDefinitionBlock.setVisibility(View.GONE);
        expressionDefinitionBlock.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        // Branches on the id of the clicked view. Cell clicks do not come here, because each cell
        // has its own listener set in createNewListItem.
        switch (view.getId()) {
            // matrix name related events
            case R.id.create_matrix_name_info:
                Toast.makeText(mainFrame, "Enter name for a new matrix, or select from list to edit existing.", Toast.LENGTH_LONG).show();
                break;
            // input vector related events
            case R.id.create_matrix_input_vector_info:
                Toast.makeText(mainFrame, "choose input vectors for matrix rows and columns (if needed). For example: i and j.", Toast.LENGTH_LONG).show();
                break;
            // expression edit related events(=general)
            case R.id.create_matrix_expression_info:
                // The help text depends on what the shared edit is doing at that moment. When the
                // mode is -1, no toast is shown.
                switch (currentGeneralExpressionMode) {
                    case GENERAL_EXPRESSION_MODE_EDIT_LIST_ELM:
                        Toast.makeText(mainFrame, "Enter any expression for matrix element and press \"Set\".", Toast.LENGTH_LONG).show();
                        break;
                    case GENERAL_EXPRESSION_MODE_EXPRESSION:
                        Toast.makeText(mainFrame, "Enter initializing expression for matrix. It can be input vector function. For example: i^2 + j^2", Toast.LENGTH_LONG).show();
                        break;
                }
                break;
            case R.id.create_matrix_element_value_set:
                String expression = generalExpressionEdit.getText().toString();
                switch (currentGeneralExpressionMode) {
                    case GENERAL_EXPRESSION_MODE_EDIT_LIST_ELM:
                        // Guards against Set after the edit was already closed, since the indices
                        // are -1 then.
                        if (currElementRowId == -1 || currElementColId == -1) {
                            Toast.makeText(mainFrame, "Matrix element cant't be found!", Toast.LENGTH_LONG).show();
                            break;
                        }

                        TextView tv;
                        try {
                            // The lookup is wrapped because the grid may have been resized since
                            // the cell was clicked, which would leave the stored indices outside
                            // the lists.
                            tv = elementStorage.get(currElementRowId).get(currElementColId);
                        } catch (IndexOutOfBoundsException e) {
                            Toast.makeText(mainFrame, "Matrix element not found by unknown reason!", Toast.LENGTH_LONG).show();
                            break;
                        }

                        // The full text is shown when it fits within preferredWidth minus 20 px.
                        // Otherwise it is cut so that the kept characters plus "..." fit. Example:
                        // width 180 and fontWidth 30 give a limit of 160. A 6-character text needs
                        // 180 px, so (160 - 90) / 30 = 2 characters are kept, giving "ab...".
                        float length = fontWidth * expression.length();
                        if (length < preferredWidth - 20) {
                            tv.setText(expression);
                        } else {
                            int numSymbols = Math.max(0, (int) ((preferredWidth - 20 - 3 * fontWidth) / fontWidth));
                            String line = expression.substring(0, numSymbols) + "...";
                            tv.setText(line);
                        }
                        // The full text is stored in elementContent even when the view shows a
                        // shortened form, because processInput builds the matrix from this list.
                        LinkedList<String> targetRowContent = elementContent.get(currElementRowId);
                        targetRowContent.remove(currElementColId);
                        targetRowContent.add(currElementColId, expression);
                        // Closes the edit and resets the mode and indices to -1, so a repeated Set
                        // cannot overwrite the same cell.
                        generalExpressionEditBlock.setVisibility(View.GONE);
                        generalExpressionEditBlock.setEnabled(false);
                        currentGeneralExpressionMode = -1;
                        currElementRowId = -1;
                        currElementColId = -1;
                        break;
                }
                break;
            // common control buttons events
            case R.id.create_matrix_return:
                // Switches the panel back to the tool menu through the keyboard manager.
                keyboardManager.setKeyboard(KeyboardManager.TOOL_MENU);
                break;
            case R.id.create_matrix_hide:
                keyboardManager.hideKeyboard();
                break;
            case R.id.create_matrix_enter:
                processInput();
                break;
        }
    }

    // number row or columns adjusting events
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Called for every progress step, including steps set in code, so the grid is reconciled
        // and redrawn on each step of a drag.
        switch (seekBar.getId()) {
            case R.id.create_matrix_num_rows_adjuster:
            case R.id.create_matrix_num_cols_adjuster:
                updateElementList();
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reconciles the grid once more when the drag ends.
        switch (seekBar.getId()) {
            case R.id.create_matrix_num_rows_adjuster:
            case R.id.create_matrix_num_cols_adjuster:
                updateElementList();
                break;
        }
    }

    /**
     * Any cell editing in progress is closed first, because reshaping the grid can move or remove
     * the cell being edited. A seek bar value of 0 is treated as 1, so the grid is always at least
     * 1 by 1.
     */
    private void updateElementList() {
        generalExpressionEditBlock.setVisibility(View.GONE);
        generalExpressionEditBlock.setEnabled(false);
        currentGeneralExpressionMode = -1;
        // The first build uses the seek bar values directly. The indicators were already set in
        // the constructor.
        if (elementStorage.isEmpty()) { // create default elements
            int nRows = numRowAdjuster.getProgress();
            if (nRows == 0) nRows = 1;
            int nCols = numColAdjuster.getProgress();
            if (nCols == 0) nCols = 1;
            for (int n = 0; n < nRows; n++) {
                addNewRow(nCols);
            }
        } else {
            int numRowsRequested = numRowAdjuster.getProgress();
            if (numRowsRequested == 0) numRowsRequested = 1;
            numRowsIndicator.setText(String.valueOf(numRowsRequested));
            int numColsRequested = numColAdjuster.getProgress();
            if (numColsRequested == 0) numColsRequested = 1;
            numColsIndicator.setText(String.valueOf(numColsRequested));

            // The current width is read from the first row, which relies on every row having the
            // same length.
            int numRows = elementStorage.size();
            int numCols = elementStorage.getFirst().size();

            // Rows are adjusted first, with new rows copying the current width, and then every
            // row's columns are adjusted. Example: going from 2 by 3 to 4 by 2 adds two 3-wide
            // rows, then removes the last cell from each of the 4 rows.
            if (numRowsRequested > numRows) { // increase number of rows if needed
                while (elementStorage.size() != numRowsRequested) {
                    addNewRow(numCols);
                }
            } else if (numRowsRequested < numRows) { // decrease number of rows if needed
                while (elementStorage.size() != numRowsRequested) {
                    elementStorage.removeLast();
                    elementContent.removeLast();
                }
            }

            if (numColsRequested > numCols) { // increase number of columns if needed
                while (elementStorage.getFirst().size() != numColsRequested) {
                    // At this point the row count already equals numRowsRequested, so this loop
                    // covers every row. Each pass adds one cell per row until the first row
                    // reaches the requested width.
                    for(int i = 0; i < numRowsRequested; i++) {
                        elementStorage.get(i).add(createNewListItem());
                        elementContent.get(i).add("");
                    }
                }
            } else if (numColsRequested < numCols) { // decrease number of columns if needed
                // Trailing cells are dropped from both lists together, so the views and texts stay
                // the same shape and the removed texts are lost.
                while (elementStorage.getFirst().size() != numColsRequested) {
                    for(int i = 0; i < numRowsRequested; i++) {
                        elementStorage.get(i).removeLast();
                        elementContent.get(i).removeLast();
                    }
                }
            }
        }
        updateMatrixElementContainer();
    }

    /**
     * Appends one row of numCols new cell views, plus the same number of empty texts, so that both
     * lists grow in step.
     */
    private void addNewRow(int numCols) {
        LinkedList<TextView> newRow = new LinkedList<>();
        LinkedList<String> newRowContent = new LinkedList<>();
        for (int m = 0; m < numCols; m++) {
            newRow.add(createNewListItem());
            newRowContent.add("");
        }
        elementStorage.add(newRow);
        elementContent.add(newRowContent);
    }

    /**
     * Rebuilds the grid from scratch in row-major order. The column count is set to the matrix
     * width, so that each matrix row fills exactly one grid row. This replaces the screen-based
     * count set in the constructor. Cells are preferredWidth wide and 40 scaled units tall.
     */
    private void updateMatrixElementContainer() {
        int numCols = elementStorage.getFirst().size();

        elementViews.removeAllViews();
        elementViews.setColumnCount(numCols);
        for (LinkedList<TextView> rowElms: elementStorage) {
            for (TextView view : rowElms) {
                GridLayout.LayoutParams lParams = new GridLayout.LayoutParams();
                lParams.width = preferredWidth;
                lParams.height = (int) (40 * pixelScale);
                elementViews.addView(view, lParams);
            }
        }
    }

    /**
     * Makes one clickable cell view in the monospace font, with 10 px side padding and text size
     * fontSize in sp. The caller adds it to the lists, and updateMatrixElementContainer places it
     * in the grid.
     */
    private TextView createNewListItem() {
        int padding = 10;
        TextView newElement = new TextView(mainFrame);
        newElement.setBackgroundDrawable(ContextCompat.getDrawable(mainFrame, R.drawable.calculator_key2));
        newElement.setPadding(padding, 0, padding, 0);
        newElement.setTextSize(fontSize);
        newElement.setTextColor(ContextCompat.getColor(mainFrame, R.color.dark_gray));
        newElement.setGravity(Gravity.CENTER_VERTICAL);
        newElement.setTypeface(elmTypeFace, Typeface.NORMAL);
        newElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // locate the clicked element's row and column
                currElementRowId = 0;
                currElementColId = 0;
                // Finds the clicked view by reference in a row-major scan, counting the row and
                // column on the way. If the view is not found, the row index ends equal to the row
                // count, and the lookup below throws and shows a toast.
                for (LinkedList<TextView> rowElms : elementStorage) {
                    boolean isFound = false;
                    for (TextView v : rowElms) {
                        if (v == view) {
                            isFound = true;
                            break;
                        }
                        currElementColId++;
                    }
                    if (isFound) {
                        break;
                    }
                    currElementRowId++;
                    currElementColId = 0;
                }

                String inputLine;
                try {
                    inputLine = elementContent.get(currElementRowId).get(currElementColId);
                } catch (IndexOutOfBoundsException e) {
                    Toast.makeText(mainFrame, "String element not found by unknown reason!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Switches the shared edit to single-cell mode: it shows Set, loads the cell's
                // full stored text with the cursor at its end, and gives it focus.
                currentGeneralExpressionMode = GENERAL_EXPRESSION_MODE_EDIT_LIST_ELM;
                generalExpressionSet.setVisibility(View.VISIBLE);
                generalExpressionSet.setEnabled(true);
                generalExpressionEdit.setText(inputLine);
                generalExpressionEdit.setSelection(inputLine.length());
                generalExpressionEdit.requestFocus();
                generalExpressionEditBlock.setVisibility(View.VISIBLE);
                generalExpressionEditBlock.setEnabled(true);
            }
        });
        return newElement;
    }

    /**
     * Builds the command text from the name and the current mode. Example, cell mode: name "A"
     * with cells "1", "", "3", "4" in a 2 by 2 grid gives "A = {1,0; 3,4}", since empty cells
     * become "0". Expression mode: "M[i, j] = i^2 + j^2".
     */
    private void processInput() {
        String name = matrixNameEdit.getText().toString();
        if (name.isEmpty()) {
            Toast.makeText(mainFrame, "Enter name of the matrix!", Toast.LENGTH_LONG).show();
        } else {
            StringBuilder inputLine = new StringBuilder(name);
            switch (currentMatrixCreationMode) {
                case MATRIX_CREATING_MODE_BY_ELEMENTS:
                    if (!elementStorage.isEmpty()) {
                        inputLine.append(" = {");
                        for (LinkedList<String> rowContent : elementContent) {
                            for (int i = 0; i < rowContent.size(); i++) {
                                inputLine.append(rowContent.get(i).isEmpty() ? "0" : rowContent.get(i));
                                if (i != rowContent.size() - 1) inputLine.append(",");
                            }
                            // Rows are separated by "; " and the brace is closed after the row
                            // that is the same object as the last row.
                            inputLine.append(rowContent == elementContent.getLast() ? "}" : "; ");
                        }
                    } else {
                        Toast.makeText(mainFrame, "There is no elements to create matrix!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case MATRIX_CREATING_MODE_EXPRESSION:
                    String inputRowVectorName = inputVectorRowsEdit.getText().toString();
                    String inputColVectorName = inputVectorColsEdit.getText().toString();
                    // The vector part is added only when both vector names are given. If either
                    // name is empty, it is left out and the command becomes "name = expr".
                    if (!inputRowVectorName.isEmpty() && !inputColVectorName.isEmpty()) {
                        inputLine.append("[");
                        inputLine.append(inputRowVectorName);
                        inputLine.append(", ");
                        inputLine.append(inputColVectorName);
                        inputLine.append("]");
                    }
                    inputLine.append(" = ");
                    String inputExpression = generalExpressionEdit.getText().toString();
                    if (!inputExpression.isEmpty()) {
                        inputLine.append(inputExpression);
                    } else {
                        Toast.makeText(mainFrame, "Enter initializing expression!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                // No mode chosen: nothing is sent and no message is shown.
                default: // no matrix creating mode selected
                    return;
            }
            // The assembled text is passed to the keyboard manager as if the user had typed it,
            // and a toast confirms that it was sent.
            keyboardManager.processUserInput(inputLine.toString());
            Toast.makeText(mainFrame, "request sent for processing.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new panel and returns its root view. The listeners keep the instance itself
     * reachable while the view is in use.
     */
    static View getInstanceView(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel) {
        MatrixCreatingKeyboard instance = new MatrixCreatingKeyboard(keyboardManager, mainFrame, parentPanel);
        return instance.matrixManageKeyboard;
    }
}
