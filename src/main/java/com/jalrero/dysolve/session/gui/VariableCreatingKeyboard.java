package com.jalrero.dysolve.session.gui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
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
 * Keyboard-type GUI-class, used by KeyboardManager class. Represents keyboard with additional instruments
 * for entering and changing variable, that will be sent for processing.
 */
class VariableCreatingKeyboard implements View.OnClickListener {

    /**
     * Link to the main class, which instantiated this one.
     */
    private MainFrame mainFrame;
    /**
     * Link to the controller unit, which receives the built input.
     */
    private KeyboardManager keyboardManager;



    /** Represents a view, which is attached to layout of mainFrame. */
    private View variableManageKeyboard;

    /** Field for variable name. */
    private EditText variableNameEdit;
    /** Field for variable expression. */
    private EditText variableExpressionEdit;
    /** Field for variable postscript (p.s. looks like dimension). */
    private EditText variablePostscriptEdit;

    /**
     * Control value for filtering automatical 'onItemSelected' calls for nameSelector.
     * It is to prevent spinner widget from being selected than dropdown list was opened second time.
     */
    private boolean isNameSpinnerUpdated;
    /**
     * Control value for filtering automatical 'onItemSelected' calls for componentSelector.
     * It is to prevent spinner widget from being selected than dropdown list was opened second time.
     */
    private boolean isCompSpinnerUpdated;



    /**
     * Constructor creates and prepare the keyboard view for using here. It is private and can be
     * called only through getInstanceView method.
     * @param keyboardManager parent class reference.
     * @param mainFrame main activity reference.
     * @param parentPanel parent panel, in which keyboard view must be placed.
     */
    private VariableCreatingKeyboard(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel){

        // Both references are kept for the listeners below, which run long after the constructor
        // returns.
        this.mainFrame = mainFrame;
        this.keyboardManager = keyboardManager;




        LayoutInflater inflater = this.mainFrame.getLayoutInflater();
        // With attachToRoot false, parentPanel only supplies layout parameters, and the caller has
        // to add the view itself.
        variableManageKeyboard = inflater.inflate(R.layout.dysolve_keyboard_manage_variables, parentPanel,false);



        // Variable name box section
        variableNameEdit = (EditText) variableManageKeyboard.findViewById(R.id.create_variable_name_edit);



        ImageButton nameInfoBtn = (ImageButton) variableManageKeyboard.findViewById(R.id.create_variable_name_info);
        nameInfoBtn.setOnClickListener(this);




        // Spinner that allows to select variable from storage
        final Spinner nameSelector = (Spinner) variableManageKeyboard.findViewById(R.id.create_variable_name_choose);

        // The name list is rebuilt on every touch, so variables stored after this keyboard was
        // created still show up. Returning false lets the spinner go on handling the touch and
        // open its dropdown.
        nameSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                LinkedList<MathUnit> dataSet = new LinkedList<>();
                dataSet.addAll(DataBase.getSpecificComponentList(Variable.class));

                String[] componentNames = new String[dataSet.size()+1];

                // Index 0 is an empty entry, so n stored variables give n+1 items. For example, 3
                // variables give 4 items, with the names at indexes 1 to 3.
                componentNames[0] = "";
                for(int i=0; i<dataSet.size();i++){
                    componentNames[i+1] = dataSet.get(i).getName();
                }



                ArrayAdapter<String> dbContent = new ArrayAdapter<>(mainFrame,
                        R.layout.basic_spinner_item_02, componentNames);

                dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);


                // Replacing the adapter makes the spinner report a selection on its own. The flag
                // set next lets the listener swallow that one call, so it does not overwrite the
                // name field.
                nameSelector.setAdapter(dbContent);
                /* after applying new adapter - onItemSelected will be invoked,
                which is not needed at all*/
                isNameSpinnerUpdated = true;

                return false;
            }
        });

        nameSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                /* to prevent performing 'onItemSelected' by itself,
                 because of adapter was updated - this is not needed at all */
                if(isNameSpinnerUpdated) {
                    // The first call after an adapter swap only clears the flag. The user's real
                    // pick arrives as the next call.
                    isNameSpinnerUpdated = false;
                } else if (view != null){
                    // Picking the empty entry at index 0 clears the name field.
                    String name = parent.getItemAtPosition(position).toString();
                    variableNameEdit.setText(name);
                    // This puts the caret after the inserted name so typing continues at the end.
                    variableNameEdit.setSelection(name.length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // not used
            }
        });



        // Variable expression box section
        variableExpressionEdit = (EditText) variableManageKeyboard.findViewById(R.id.create_variable_expression_edit);



        ImageButton expInfoBtn = (ImageButton) variableManageKeyboard.findViewById(R.id.create_variable_expression_info);
        expInfoBtn.setOnClickListener(this);




        // Spinner that allows to select components from storage
        final Spinner componentSelector = (Spinner) variableManageKeyboard.findViewById(R.id.create_variable_component_choose);

        componentSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The order of these lists is the order of the dropdown: variables, functions,
                // vectors, matrices, arrays. A name stored under more than one type appears more
                // than once.
                LinkedList<MathUnit> dataSet = new LinkedList<>();
                dataSet.addAll(DataBase.getSpecificComponentList(Variable.class));
                dataSet.addAll(DataBase.getSpecificComponentList(MathFunction.class));
                dataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
                dataSet.addAll(DataBase.getSpecificComponentList(Matrix.class));
                dataSet.addAll(DataBase.getSpecificComponentList(MathArray.class));

                String[] componentNames = new String[dataSet.size()+1];

                componentNames[0] = "";
                for(int i=0; i<dataSet.size();i++){
                    componentNames[i+1] = dataSet.get(i).getName();
                }



                ArrayAdapter<String> dbContent = new ArrayAdapter<>(mainFrame,
                        R.layout.basic_spinner_item_02, componentNames);

                dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);


                componentSelector.setAdapter(dbContent);
                /* after applying new adapter - onItemSelected will be invoked,
                which is not needed at all*/
                isCompSpinnerUpdated = true;

                return false;
            }
        });

        componentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                /* to prevent performing 'onItemSelected' by itself,
                 because of adapter was updated - this is not needed at all */
                if(isCompSpinnerUpdated) {
                    isCompSpinnerUpdated = false;
                } else if (view != null){
                    String name = parent.getItemAtPosition(position).toString();

                    // The component name is inserted at the start of the cursor or selection and
                    // does not replace selected text. Picking the empty entry inserts nothing.
                    int pos = variableExpressionEdit.getSelectionStart();
                    variableExpressionEdit.getText().insert(pos, name);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // not used
            }
        });



        // Variable postscript box section
        variablePostscriptEdit = (EditText) variableManageKeyboard.findViewById(R.id.create_variable_postscript_edit);



        ImageButton psInfoBtn = (ImageButton) variableManageKeyboard.findViewById(R.id.create_variable_postscript_info);
        psInfoBtn.setOnClickListener(this);

        // Spinner that allows to select type of postscript
        final Spinner postscriptSelector = (Spinner) variableManageKeyboard.findViewById(R.id.create_variable_postscript_choose);


        // This spinner is never refreshed and has no guard flag. Every selection callback,
        // including the one the spinner makes on its own, copies the item text into the postscript
        // field.
        postscriptSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String name = parent.getItemAtPosition(position).toString();
                variablePostscriptEdit.setText(name);
                variablePostscriptEdit.setSelection(name.length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // not used
            }
        });


        // Button to return from this keyboard
        ImageButton returnBtn = (ImageButton) variableManageKeyboard.findViewById(R.id.create_variable_return);
        returnBtn.setOnClickListener(this);


        // Button to hide keyboard from screen
        ImageButton hideBtn = (ImageButton) variableManageKeyboard.findViewById(R.id.create_variable_hide);
        hideBtn.setOnClickListener(this);


        // Button to submit entered expression
        Button enterBtn = (Button) variableManageKeyboard.findViewById(R.id.create_variable_enter);
        enterBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {

        // One listener serves all buttons of this keyboard, and they are told apart by view id.
        // Ids not listed fall through to default and do nothing.
        switch(view.getId()){

            case R.id.create_variable_name_info:

                Toast.makeText(mainFrame, "Enter name for a new variable, or select from list to edit existing.",
                        Toast.LENGTH_LONG).show();

                break;

            case R.id.create_variable_expression_info:

                Toast.makeText(mainFrame, "Enter initializing expression. Use dropdown box to select existing " +
                        "components.", Toast.LENGTH_LONG).show();

                break;

            case R.id.create_variable_postscript_info:

                Toast.makeText(mainFrame, "Optional field. Postscript looks like variable's dimension.",
                        Toast.LENGTH_LONG).show();

                break;

            case R.id.create_variable_return:

                keyboardManager.setKeyboard(KeyboardManager.TOOL_MENU);

                break;

            case R.id.create_variable_hide:

                keyboardManager.hideKeyboard();

                break;

            case R.id.create_variable_enter:

                processInput();

                break;

            default:
                break;
        }
    }


    /**
     * Method for entered variable information: builds full expression looking like
     * "someName = someExpression// somePostscript" and sends it to KeyboardManager for processing.
     */
    private void processInput(){

        String input;
        String name = variableNameEdit.getText().toString();

        // Only a zero-length name is rejected, so a name made of spaces is still sent. Both checks
        // return before anything reaches KeyboardManager.
        if(name.isEmpty()) {
            Toast.makeText(mainFrame,"Enter name of the variable!",Toast.LENGTH_LONG).show();
            return;
        }

        String expression = variableExpressionEdit.getText().toString();

        if(expression.isEmpty()) {
            Toast.makeText(mainFrame,"Enter some expression!",Toast.LENGTH_LONG).show();
            return;
        }

        String postscript = variablePostscriptEdit.getText().toString();

        // An empty postscript and the word "none" both mean no postscript. Any other text is
        // appended after "// ". For example, name "x", expression "2*a" and postscript "m" give "x
        // = 2*a// m". With "none" they give "x = 2*a".
        if(postscript.isEmpty() || postscript.equals("none")){
            postscript = "";
        } else
            postscript = "// "+postscript;



        input = name + " = " + expression + postscript;
        keyboardManager.processUserInput(input);

        // This toast confirms only that the line was handed over, not that processing succeeded.
        Toast.makeText(mainFrame, "request sent for processing.",Toast.LENGTH_LONG).show();
    }


    /**
     * Static method to create this class and obtain its keyboard view.
     * @param keyboardManager parent class reference.
     * @param mainFrame main activity reference.
     * @param parentPanel parent panel, in which keyboard view must be placed.
     * @return view of the created keyboard.
     */
    static View getInstanceView(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel){
        // No reference to the instance is kept. It stays alive only through the listeners
        // registered on the returned view.
        VariableCreatingKeyboard instance = new VariableCreatingKeyboard(keyboardManager, mainFrame, parentPanel);
        return instance.variableManageKeyboard;
    }

}
