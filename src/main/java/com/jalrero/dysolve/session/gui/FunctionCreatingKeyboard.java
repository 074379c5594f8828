/*
 * Builds a panel for defining or editing a user function from three text fields: name,
 * comma-separated arguments and expression. Two spinners refill themselves from DataBase each time
 * they are touched. One offers stored MathFunction names to copy into the name field. The other
 * offers the typed arguments and the stored components, to insert at the expression cursor.
 * Pressing enter checks the fields, joins them into a line such as "f(x, y) = x*y" and passes it
 * to keyboardManager.processUserInput, and getInstanceView is the only way to build the panel.
 */
package com.jalrero.dysolve.session.gui;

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
import com.jalrero.dysolve.core.parser.Input;

import java.util.LinkedList;
import java.util.regex.PatternSyntaxException;

class FunctionCreatingKeyboard implements View.OnClickListener {
	private KeyboardManager keyboardManager;
	private MainFrame mainFrame;
	private View functionManageKeyboard;
	private EditText functionNameEdit;
	private EditText functionArgumentEdit;
	private EditText functionExpressionEdit;
	/**
	 * Set when the name spinner's adapter has just been replaced, so the selection callback that
	 * follows is ignored instead of overwriting the name field; each spinner has its own flag so
	 * one refresh cannot swallow the other's selection.
	 */
	private boolean isNameSpinnerUpdated;
	private boolean isCompSpinnerUpdated;
	
	private FunctionCreatingKeyboard(KeyboardManager manager, MainFrame mainFrame, ViewGroup parentPanel){
		this.mainFrame = mainFrame;
		keyboardManager = manager;
		functionManageKeyboard = mainFrame.getLayoutInflater().inflate(R.layout.dysolve_keyboard_manage_functions, parentPanel, false);
		functionNameEdit = (EditText) functionManageKeyboard.findViewById(R.id.create_function_name_edit);
		ImageButton functionNameInfo = (ImageButton) functionManageKeyboard.findViewById(R.id.create_function_name_info);
		functionNameInfo.setOnClickListener(this);
		final Spinner nameSelector = (Spinner) functionManageKeyboard.findViewById(R.id.create_function_name_choose);
		nameSelector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The list is rebuilt on every touch, so functions added since the last touch
				// appear; index 0 is a blank entry, so two stored functions f and g give {"", "f",
				// "g"}.
				LinkedList<MathUnit> dataSet = new LinkedList<MathUnit>();
				dataSet.addAll(DataBase.getSpecificComponentList(MathFunction.class));
				String[] componentNames = new String[dataSet.size() + 1];
				componentNames[0] = "";
				for(int i=0; i < dataSet.size(); i++){
					componentNames[i+1] = dataSet.get(i).getName();
				}
				ArrayAdapter<String> dbContent = new ArrayAdapter<String>(mainFrame, R.layout.basic_spinner_item_02, componentNames);
				dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
				nameSelector.setAdapter(dbContent);
				isNameSpinnerUpdated = true;
				// Returning false lets the spinner handle the touch as usual, so the dropdown
				// still opens, now showing the fresh adapter.
				return false;
			}
		});
		nameSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				/*The onItemSelected() method is called right 
				 *after the dropdownlist is created.
				 * The following code prevents that from happening:*/
			    if(isNameSpinnerUpdated){
			    	isNameSpinnerUpdated = false;
			    }
			    /*continue processing*/
				else if(view != null){
					String name = parent.getItemAtPosition(position).toString();
					// Choosing the blank first entry clears the name field; the cursor is put
					// after the chosen name so typing continues at its end.
					functionNameEdit.setText(name);
					functionNameEdit.setSelection(name.length());
				}
			}		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		functionArgumentEdit = (EditText) functionManageKeyboard.findViewById(R.id.create_function_args_edit);
		ImageButton functionArgumentsInfo = (ImageButton) functionManageKeyboard.findViewById(R.id.create_function_args_info);
		functionArgumentsInfo.setOnClickListener(this);
		Button insertSeparatingComma = (Button) functionManageKeyboard.findViewById(R.id.create_function_separating_comma);
		insertSeparatingComma.setOnClickListener(this);
		functionExpressionEdit = (EditText) functionManageKeyboard.findViewById(R.id.create_function_expression_edit);
		ImageButton functionExpressionInfo = (ImageButton) functionManageKeyboard.findViewById(R.id.create_function_expression_info);
		functionExpressionInfo.setOnClickListener(this);
		final Spinner componentSelector = (Spinner) functionManageKeyboard.findViewById(R.id.create_function_component_choose);
		componentSelector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LinkedList<MathUnit> dataSet = new LinkedList<MathUnit>();
				dataSet.addAll(DataBase.getSpecificComponentList(Variable.class));
				dataSet.addAll(DataBase.getSpecificComponentList(MathFunction.class));
				dataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
				dataSet.addAll(DataBase.getSpecificComponentList(Matrix.class));
				dataSet.addAll(DataBase.getSpecificComponentList(MathArray.class));
				
				// Typed arguments are listed ahead of the stored components so they can be picked
				// for the expression; with "x, y" typed and stored components A and f the list
				// becomes {"", "x", "y", "A", "f"}, and stored ones follow in the order Variable,
				// MathFunction, Vector, Matrix, MathArray.
				String[] arguments;
				String line = functionArgumentEdit.getText().toString();
				if(!line.isEmpty()){
					arguments = parseArgumentString(line);
					// An argument line that does not parse adds no entries, though
					// parseArgumentString may already have shown its toast during this touch.
					if(arguments == null){
						arguments = new String[] {};
					}
				}else{
					arguments = new String[] {};
				}
				String[] componentNames = new String[dataSet.size() + 1 + arguments.length];
				componentNames[0] = "";
				if(arguments.length != 0){
					System.arraycopy(arguments, 0, componentNames, 1, arguments.length);
				}
				for(int i=0; i < dataSet.size(); i++){
					componentNames[i+1+arguments.length] = dataSet.get(i).getName();
				}
				ArrayAdapter<String> dbContent = new ArrayAdapter<String>(mainFrame, R.layout.basic_spinner_item_02, componentNames);
				dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
				componentSelector.setAdapter(dbContent);
				isCompSpinnerUpdated = true;
				return false;
			}
		});
		componentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				/*The onItemSelected() method is called right 
				 *after the dropdownlist is created.
				 * The following code prevents that from happening:*/
			    if(isCompSpinnerUpdated){
			    	isCompSpinnerUpdated = false;
			    }
			    /*continue processing*/
				else if(view != null){
					String name = parent.getItemAtPosition(position).toString();
					// The name goes in at the selection start, so when text is selected it lands
					// before the selection and nothing is replaced.
					int pos = functionExpressionEdit.getSelectionStart();
					functionExpressionEdit.getText().insert(pos, name);
				}
			}		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		ImageButton ret = (ImageButton) functionManageKeyboard.findViewById(R.id.create_function_return);
		ret.setOnClickListener(this);
		ImageButton hide = (ImageButton) functionManageKeyboard.findViewById(R.id.create_function_hide);
		hide.setOnClickListener(this);
		Button enter = (Button) functionManageKeyboard.findViewById(R.id.create_function_enter);
		enter.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.create_function_name_info:
				Toast.makeText(mainFrame, "Enter name for a new function, or "
						+ "select from list to edit existing.", Toast.LENGTH_LONG).show();
				break;
			case R.id.create_function_args_info:
				Toast.makeText(mainFrame, "list function arguments, separating "
						+ "them with comma (eg.: x, y).", Toast.LENGTH_LONG).show();
				break;
			case R.id.create_function_separating_comma:
				// The comma is inserted at the cursor rather than appended, using the same ", "
				// separator that processInput writes between arguments.
				int pos = functionArgumentEdit.getSelectionStart();
				functionArgumentEdit.getText().insert(pos, ", ");
				break;
			case R.id.create_function_expression_info:
				Toast.makeText(mainFrame, "Enter initializing expression. Use dropdown "
						+ "box to select existing components.", Toast.LENGTH_LONG).show();
				break;
			case R.id.create_function_return:
				keyboardManager.setKeyboard(KeyboardManager.TOOL_MENU);
				break;
			case R.id.create_function_hide:
				keyboardManager.hideKeyboard();
				break;
			case R.id.create_function_enter:
				processInput();
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * Checks the name, then the arguments, then the expression, and stops at the first one that
	 * fails, showing a toast for that field.
	 */
	private void processInput(){
		String name = functionNameEdit.getText().toString();
		if(name.isEmpty()){
			Toast.makeText(mainFrame, "Enter name of the function!", Toast.LENGTH_LONG).show();
			return;
		}
		String argLine = functionArgumentEdit.getText().toString();
		if(argLine.isEmpty()){
			Toast.makeText(mainFrame, "At least one function argument must be defined!", Toast.LENGTH_LONG).show();
			return;
		}else{
			String[] arguments = parseArgumentString(argLine);
			if(arguments == null){
				// parseArgumentString has already shown its own message for a line of only commas
				// or a bad entry, so nothing more is shown here.
				return;
			}
			String expression = functionExpressionEdit.getText().toString();
			if(expression.isEmpty()){
				Toast.makeText(mainFrame, "Enter some expression!", Toast.LENGTH_LONG).show();
			}else{
				// With name "f", arguments {"x", "y"} and expression "x*y" the loop produces "f(x,
				// y) = x*y"; the closing parenthesis is added after the last argument, which is
				// safe because a non-null result from parseArgumentString holds at least one name.
				StringBuilder input = new StringBuilder();
				input.append(name).append("(");
				for(int i = 0; i < arguments.length; i++){
					input.append(arguments[i]);
					if(i != arguments.length - 1){
						input.append(", ");
					}else{
						input.append(")");
					}
				}
				input.append(" = ").append(expression);
				keyboardManager.processUserInput(input.toString());
				// This toast only reports that the line was handed on; it does not check the
				// outcome of processUserInput.
				Toast.makeText(mainFrame, "request sent for processing.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Returns the trimmed argument names, or null for an empty line, a line of only commas or an
	 * entry that is not an identifier. A bad entry shows a toast naming it.
	 */
	private String[] parseArgumentString(String line){
		if(line.isEmpty()){
			return null;
		}
		String[] arguments = null;
		try {
			// String.split drops trailing empty strings, so "x, y," gives {"x", " y"}, while a
			// leading or middle empty entry stays and is then tested as "" by Input.isIdentifier.
			arguments = line.split(",");
		} catch (PatternSyntaxException e) {
			return null;
		}
		// A line made only of commas, such as ",,", splits into nothing and is refused as an
		// empty line is.
		if(arguments.length == 0){
			Toast.makeText(mainFrame, "At least one function argument must be defined!", Toast.LENGTH_LONG).show();
			return null;
		}
		for(int i=0; i < arguments.length; i++){
			// Trimming is done in place, so the returned array holds the trimmed names that
			// processInput and the component spinner use.
			arguments[i] = arguments[i].trim();
			if(!Input.isIdentifier(arguments[i])){
				Toast.makeText(mainFrame, "Bad token: " + arguments[i], Toast.LENGTH_LONG).show();
				return null;
			}
		}
		return arguments;
	}
	
	static View getInstanceView(KeyboardManager keyboardManager,
			MainFrame mainFrame, ViewGroup parentPanel){
		// The returned view is what gets shown; the instance lives on because the constructor
		// registered it and its inner listeners on that view's widgets.
		FunctionCreatingKeyboard instance = new FunctionCreatingKeyboard(keyboardManager, mainFrame, parentPanel);
		return instance.functionManageKeyboard;
	}	
}
