/*
 * Inflates a keyboard panel for composing a limit command. The user types a target expression, a
 * variable name and a limit value and picks two-sided, left or right approach; the insert button
 * assembles the command text and sends it to the command line through KeyboardManager. A spinner
 * whose list is rebuilt from DataBase on every touch inserts existing component names at the
 * cursor of the expression field. Return and hide buttons pass navigation to KeyboardManager.
 */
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
import android.widget.RadioButton;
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

public class LimitCreatingKeyboard implements View.OnClickListener {

	private MainFrame mainFrame;
	private KeyboardManager keyboardManager;
	
	private View limitManageKeyboard;
	
	private EditText targetExpressionEdit;
	private EditText variableNameEdit;
	private EditText limitValueEdit;
	private RadioButton leftMode,
						rightMode;
	
	/**
	 * Set when a touch replaces the spinner adapter and cleared by the next selection event, so
	 * the selection fired by the new adapter does not insert a name.
	 */
	private boolean isCompSpinnerUpdated;
	
	private LimitCreatingKeyboard(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel) {
		
		this.mainFrame = mainFrame;
		this.keyboardManager = keyboardManager;
		
		//Get keyboard instance from mainFrame layout instance
		LayoutInflater inflater = this.mainFrame.getLayoutInflater();
		limitManageKeyboard = inflater.inflate(R.layout.dysolve_keyboard_manage_limits, parentPanel, false);
		
		targetExpressionEdit = (EditText) limitManageKeyboard.findViewById(R.id.create_limit_expression_edit);

		final Spinner componentSelector = (Spinner) limitManageKeyboard.findViewById(R.id.create_limit_component_choose);
		// The list is rebuilt on each touch so it shows the database as it is now; returning false
		// lets the spinner still handle the touch and open its dropdown.
		componentSelector.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				//Update array adapter for available components
				LinkedList<MathUnit> dataSet = new LinkedList<MathUnit>();

				//Add Variables, Functions and non-single Math Arrays to list
				dataSet.addAll(DataBase.getSpecificComponentList(Variable.class));
				dataSet.addAll(DataBase.getSpecificComponentList(MathFunction.class));
				dataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
				dataSet.addAll(DataBase.getSpecificComponentList(Matrix.class));
				dataSet.addAll(DataBase.getSpecificComponentList(MathArray.class));
				
				// Slot 0 holds an empty entry. For example, three components give an array of
				// length 4 with their names at 1 to 3, and picking the empty entry inserts
				// nothing.
				String[] componentNames = new String[dataSet.size() + 1];
				componentNames[0] = "";
				for(int i=0; i<dataSet.size(); i++) {
					componentNames[i+1] = dataSet.get(i).getName();
				}
				
				ArrayAdapter<String> dbContent = new ArrayAdapter<String>(LimitCreatingKeyboard.this.mainFrame,
						R.layout.basic_spinner_item_02, componentNames);
				dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
				
				componentSelector.setAdapter(dbContent);
				
				isCompSpinnerUpdated = true;
				
				return false;
			}
		});
		componentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				//Skip the selection event caused by the adapter update
				if(isCompSpinnerUpdated)
					isCompSpinnerUpdated = false;
				else {
					// Inserts the chosen name at the cursor position of the expression field only
					// when a row view is present.
					if(view != null) {
						String name = parent.getItemAtPosition(position).toString();
						int pos = targetExpressionEdit.getSelectionStart();
						targetExpressionEdit.getText().insert(pos, name);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		variableNameEdit = (EditText) limitManageKeyboard.findViewById(R.id.create_limit_name_edit);
		
		limitValueEdit = (EditText) limitManageKeyboard.findViewById(R.id.create_limit_value_edit);
		
		// Two-sided is the default; this button is not kept as a field because two-sided mode adds
		// no flag to the command.
		RadioButton account = (RadioButton) limitManageKeyboard.findViewById(R.id.create_limit_approach_mode_two_side);
		account.setChecked(true);
		
		leftMode = (RadioButton) limitManageKeyboard.findViewById(R.id.create_limit_approach_mode_left);
		rightMode = (RadioButton) limitManageKeyboard.findViewById(R.id.create_limit_approach_mode_right);
		
		ImageButton ret = (ImageButton) limitManageKeyboard.findViewById(R.id.create_limit_return);
		ret.setOnClickListener(this);
		
		ImageButton hide = (ImageButton) limitManageKeyboard.findViewById(R.id.create_limit_hide);
		hide.setOnClickListener(this);
		
		Button insert = (Button) limitManageKeyboard.findViewById(R.id.create_limit_insert);
		insert.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		
		switch(view.getId()) {
		
		case R.id.create_limit_return:
			keyboardManager.setKeyboard(KeyboardManager.TOOL_MENU);
			break;
		case R.id.create_limit_hide:
			keyboardManager.hideKeyboard();
			break;
		case R.id.create_limit_insert:
			processInput();
			break;
		}
	}
	
	/**
	 * The three fields are checked in order, and the first empty one gets a toast and stops the
	 * input.
	 */
	private void processInput() {
		
		String expression = targetExpressionEdit.getText().toString();
		if(expression.isEmpty()) {
			Toast.makeText(mainFrame, "Enter target expression!", Toast.LENGTH_LONG).show();
			return;
		}

		String name = variableNameEdit.getText().toString();
		if(name.isEmpty()) {
			Toast.makeText(mainFrame, "Enter name for limit variable!", Toast.LENGTH_LONG).show();
			return;
		}
		
		String limitValue = limitValueEdit.getText().toString();
		if(limitValue.isEmpty()) {
			Toast.makeText(mainFrame, "Enter Limit value!", Toast.LENGTH_LONG).show();
			return;
		}
		
		// An empty flag means two-sided. For example, expression "sin(x)/x", name "x", value "0"
		// in right mode give "limit(sin(x)/x, x, 0, r)".
		String approachSideFlag = "";
		
		if(leftMode.isChecked())
			approachSideFlag = ", l";
		else if(rightMode.isChecked())
			approachSideFlag = ", r";
		
		String input = "limit(" + expression + ", " + name + ", " + limitValue + approachSideFlag + ")";
		
		keyboardManager.sendTextToCommandLine(input, 0);
		keyboardManager.resetLastDefaultKeyboard();
	}


	/**
	 * The constructor is private, so this is the only way to get the panel; the instance stays
	 * reachable through the click listeners on its views.
	 */
	static View getInstanceView(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel) {
		LimitCreatingKeyboard instance = new LimitCreatingKeyboard(keyboardManager, mainFrame, parentPanel);
		return instance.limitManageKeyboard;
	}
}
