package com.jalrero.dysolve.session.gui;

import android.text.Editable;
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

//                                                        		                 
//                                                          //////////// 			    
//============================================================================			
//     INTEGRAL_CREATING_KEYBOARD  sub-module of the MODULES module       //                    	
//============================================================================================ 
public class IntegralCreatingKeyboard implements View.OnClickListener
{
	//*************************************************************************	
	// private link variables                                                             
	//*************************************************************************
	private MainFrame mainFrame;           //main activity instance
	private KeyboardManager keyboardManager; // link to keyboard manager
	
	//*************************************************************************
	// private handlers for GUI components	                                  
	//*************************************************************************
    //layout handlers:
	private View integralManageKeyboard;
    //keypads and spinners handlers:
	private EditText variableNameEdit;  	// entered integration variable name
	/**
	 * The spinner inserts component names into this expression field at the cursor.
	 */
	private EditText integrationExpressionEdit;		// defined integration expression
	private EditText lowerLimitEdit; //entered integration lower limit
	/**
	 * All four fields are read as raw text. processInput checks only that each one is non-empty.
	 */
	private EditText upperLimitEdit; //entered integration upper limit
	
    //*************************************************************************
    //private flag variables
    //*************************************************************************	
    //a flag that is set to "true after the Spinner's contents are updated 
	//(it's needed to prevent redundant expression editing after the updating):
	private boolean isCompSpinnerUpdated;

    //*************************************************************************
    // constructor
    //*************************************************************************	
	private IntegralCreatingKeyboard(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup viewGroup)
	{//purpose: initialize the handlers for GUI components
		//instantiate the link to the Main unit of application:
		this.mainFrame  = mainFrame;
		//instantiate the related  link to  "main-control" module of our module:
		this.keyboardManager = keyboardManager;
	  //setup layout and its content:
	    integralManageKeyboard=mainFrame.getLayoutInflater().inflate(R.layout.dysolve_keyboard_manage_integrals, viewGroup, false);

		//---associate the desired Layout Elements, Spinners and Keypads with corresponding handlers:
        variableNameEdit   = (EditText)integralManageKeyboard.findViewById(R.id.create_integral_name_edit);		
		integrationExpressionEdit=(EditText)integralManageKeyboard.findViewById(R.id.create_integral_expression_edit);    	
        //getting the spinner from the xml
    	final Spinner componentSelector = (Spinner)integralManageKeyboard.findViewById(R.id.create_integral_component_choose);
    	//setup component-selector's items update listener (for the case in which updating is needed):
    	componentSelector.setOnTouchListener(new  View.OnTouchListener(){
    		// Every touch rebuilds the adapter from the current DataBase content, so the list
    		// reflects components created since the last touch. Returning false leaves the touch
    		// to the spinner, so its dropdown still opens.
    		public boolean onTouch(View view, MotionEvent event)
    		{//Note: this OnTouchListeners updates the components selector's spinner
    		 //according to the current content of the DataBase
    		 //(so, its corresponding Adapter is reloaded with components content entirely):
  
    		//1)create requested components list:
    			LinkedList<MathUnit> dataSet = new LinkedList<MathUnit>();
    			
    			// The order of these calls sets the list order: variables, functions, vectors,
    			// matrices, then arrays.
    			dataSet.addAll(DataBase.getSpecificComponentList(Variable.class));    			
    			dataSet.addAll(DataBase.getSpecificComponentList(MathFunction.class));    			
    			dataSet.addAll(DataBase.getSpecificComponentList(Vector.class));
    			dataSet.addAll(DataBase.getSpecificComponentList(Matrix.class));
    			dataSet.addAll(DataBase.getSpecificComponentList(MathArray.class));

    		//2)create small strings Array (of elements names) as required for attachment to ArrayAdapter:
    			String  compNames[]=new String[dataSet.size()+1];
    			//set first element in the spinner to be an "empty" one:
    			compNames[0]="";    			
    			// Slot 0 holds the empty entry, so names are shifted by one. For example, 3
    			// components give an array of 4, with the names at indices 1 to 3.
    			for (int i=0; i<dataSet.size(); i++)
    		    {compNames[i+1]=dataSet.get(i).getName();}
    			
    		//3)create Adapter for spinner's populating:
    			// first define array adapter for populating the spinner
    	        ArrayAdapter<String> dbContent=new ArrayAdapter<String>(mainFrame, R.layout.basic_spinner_item_02, compNames);//custom layout is used   		
    	        // specify the layout to use
    	        // when the list of choices appears
    	        dbContent.setDropDownViewResource(R.layout.basic_spinner_dropdown_item);
    	        //assign the adapter to spinner:
    	        componentSelector.setAdapter(dbContent);
    	        //set "isCompSpinnerUpdated" to "true":    	        
    	        isCompSpinnerUpdated=true;
    		//4)set result:
    	        return false;}
    	});//end of ensuring that manager's spinner is populated with fresh data  	
       
    	//setup component-selector's click listener (for inserting component names in the editor's fld):    	
		componentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
		    	// Setting a new adapter makes the spinner report position 0. The flag swallows
		    	// that one callback so that nothing is inserted on a refresh.
		    	if (isCompSpinnerUpdated==true)
		    	{//if the current  spinner-click results from contents' updating,
		    	 //i.e. if the default value is "selected":
		    		isCompSpinnerUpdated=false;
		    	}
		    	else{//if it's a true "element-selected-case",
		    		 //so that the Spinner value should be inserted in the content-editor
		    		 //(it will work correctly only if the default Spinner value is "empty"):
		    	    if (view!=null)
		    	    	{ 
		    	    	//get the selected parent spinner text,
		    	    	String elementName = parent.getItemAtPosition(pos).toString();
		    	    	//get current position of the cursor:
		    	    	int curPos=integrationExpressionEdit.getSelectionStart();
		    	    	   //insert selected element's name (from the spinner) 
		    	    	Editable 	input=integrationExpressionEdit.getText();
		    	    	// The name goes in at the selection start. The empty entry inserts
		    	    	// nothing, and choosing the item already selected fires no callback.
		    	    	input.insert(curPos, elementName);}		    		
		    	    }//end of else
		    }//end of   public void onItemSelected() 
		    // Nothing is done here, because insertion happens only on an actual selection.
		    public void onNothingSelected(AdapterView<?> parent){}			
		});//end of component-selector's click listener-implementation 
        
    	//---associate the desired Layout Elements with corresponding handlers:
		lowerLimitEdit=(EditText)integralManageKeyboard.findViewById(R.id.create_integral_lower_limit_edit);
		// The limits are passed into the command exactly as typed.
		upperLimitEdit=(EditText)integralManageKeyboard.findViewById(R.id.create_integral_upper_limit_edit);
		

	    //set onClickListeners for some interactive elements on the keypad:
	    ImageButton ret=(ImageButton)integralManageKeyboard.findViewById(R.id.create_integral_return);
	    // Return, hide and insert all route to this object's onClick, which dispatches on view id.
	    ret.setOnClickListener(this);
	    ImageButton hide=(ImageButton)integralManageKeyboard.findViewById(R.id.create_integral_hide);
	    hide.setOnClickListener(this);	
	    Button insert=(Button)integralManageKeyboard.findViewById(R.id.create_integral_insert);
	    insert.setOnClickListener(this);
		
	}//end of constructor
	
	//*************************************************************************
	// Listener implementation                                      
	//*************************************************************************	
	@Override
	public void onClick(View view)
	{//purpose: implementation of OnClickListener-interface to handle
	 //         clicks on keys:
	   switch (view.getId())
	   {case R.id.create_integral_return:
	    {keyboardManager.setKeyboard(KeyboardManager.TOOL_MENU);
	     break;}
	    case R.id.create_integral_hide:
	    {keyboardManager.hideKeyboard();
	     break;}
	   case  R.id.create_integral_insert:
	   {
          // Insert validates the fields and, only on success, restores the last default keyboard.
          // Return above switches to keyboard 5 instead.
          processInput();
          break;	   	
	   	}
	   }//end of  switch(...)

	}//end of onClick(View)
	//*************************************************************************	
	
    //*************************************************************************
    // input-presseccing area                                      
    //*************************************************************************	
	private void processInput()
	{//purpose: processing and sending entered input to them main commands line:
		
		//1)read integration variable's name:
		String varName = variableNameEdit.getText().toString();
		// Fields are checked in this order, and the first empty one shows a toast and stops. Text
		// is not trimmed, so a field holding only spaces passes.
		if (varName.isEmpty()){
			Toast.makeText(mainFrame, "Enter name for integration variable!", Toast.LENGTH_LONG).show();
			return;
		}

		//2)read integration-expression:
		String expr = integrationExpressionEdit.getText().toString();
		if (expr.isEmpty()){
			Toast.makeText(mainFrame, "Enter integration expression!", Toast.LENGTH_LONG).show();
			return;
		}		
		
		//3)read the integration lower limit:
		String lowerLimit = lowerLimitEdit.getText().toString();
		if (lowerLimit.isEmpty()){
			Toast.makeText(mainFrame, "Enter integration Lower Limit!", Toast.LENGTH_LONG).show();
			return;
		}	
		
		// 4)read integration upper limit:
		String upperLimit = upperLimitEdit.getText().toString();
		// Once this check passes, all four fields are non-empty. For example, x, x^2, 0 and 1
		// build "integral(x^2, 0, 1, x)": the expression, lower limit, upper limit, then the
		// variable, with no escaping.
		if (upperLimit.isEmpty()){
			Toast.makeText(mainFrame, "Enter integration Upper Limit!", Toast.LENGTH_LONG).show();
			return;
		}		

		//Now text-data is ready for sending to "commands-line" 
		//and being parsed there:		
		//construct the command-line string:
		String text=    "integral("+
					  expr+","+
			          " "+lowerLimit+","+
				      " "+upperLimit+","+
				      " "+varName+")";
		
		//send the text to command line:
		keyboardManager.sendTextToCommandLine(text, 0);			
		//and reset last default keyboard:
		keyboardManager.resetLastDefaultKeyboard();		
		
	}//end of   processInput()
	//*************************************************************************

    //*************************************************************************
    // the static class related methods                         
    //*************************************************************************	
	//*************************************************************************
	static  View getInstanceView(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup viewGroup)
	{//Purpose: construct IntegralCreatingKeyboard and return
	 //         its view
		IntegralCreatingKeyboard instance = new IntegralCreatingKeyboard(keyboardManager, mainFrame, viewGroup);
		// Only the view is returned. The instance stays alive through the listeners it registered
		// on that view's children.
		return instance.integralManageKeyboard;
		
	}//end of  getInstanceView(.)	
	
	
}//end of	class IntegralCreatingKeyboard 
//*******************************************************************************
