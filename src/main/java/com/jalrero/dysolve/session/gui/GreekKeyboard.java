package com.jalrero.dysolve.session.gui;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jalrero.dysolve.MainFrame;
import com.jalrero.dysolve.R;

//                                                              		                 
//                                                          //////////// 			    
//==============================================================================		
//     GREEK_KEYBOARD sub-module of the MODULES module      //                    	
//============================================================================== 
class GreekKeyboard implements View.OnClickListener
{
	//*************************************************************************
	// private link variables   	                                  
	//*************************************************************************
	private KeyboardManager keyboardManager;       // link to keyboard manager
	
	
	//*************************************************************************
	// private handlers for GUI components	                                  
	//*************************************************************************
	private LinearLayout greekKeyboard;                   // linear keyboard layout
	/**
	 * One params object is shared by every panel this keyboard shows; setupGreekPanels sets its
	 * height, and the shift key reuses it when swapping panels, so all panels take the same
	 * height.
	 */
	private LinearLayout.LayoutParams greekKeyboardParams;// parameters for layouts
	
	/**
	 * Only the panels for the orientation found at construction are inflated. In portrait
	 * greekFullPanel stays null, and in landscape the small and capital panels stay null.
	 */
	private View greekSmallPanel;  	// small letters part of greek keyboard layout
	private View greekCapitalPanel;	//capitall letters part of greek keyboard layout
	private View greekFullPanel;  		//   complete Greek keyboard layout
	//*************************************************************************
	// private flags                                                            
	//*************************************************************************
	private boolean capsLockOn;//flag that indicates choosing  capital letter rather
							// than small one
	
    //*************************************************************************
    // initialization area                     
    //*************************************************************************	
	
	private GreekKeyboard(KeyboardManager keyboardManager, MainFrame mainFrame)
	{//Purpose: initialize this links the handlers for GUI components
	 //         and setup main layout strategy for this sub-module
	 //Input: (1) this KeyboardManager (optional for each sub-module)
	 //       (2) MainFrame activity instance
		//initialize this related link:
		this.keyboardManager=keyboardManager;
				
		//setup main keyboard layout
		greekKeyboard=new LinearLayout(mainFrame);
		// Vertical orientation, so the single panel child fills the keyboard from the top down.
		greekKeyboard.setOrientation(LinearLayout.VERTICAL);
		
	    //setup main parameters that are suitable for both portrait and landscape screen orientation:
		//   1)assign main-default width to this keyboard:
		greekKeyboardParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		//   2)setup panels and layouts for all possible orientations:
		setupGreekPanels(mainFrame);
		
		//setup OnClickListeners for keys:
		setupKeyOnClickListener((ViewGroup)greekSmallPanel);
		// One of these three panels is always null for the current orientation.
		// setupKeyOnClickListener returns early on null, so calling it on all three is harmless.
		setupKeyOnClickListener((ViewGroup)greekCapitalPanel);
		setupKeyOnClickListener((ViewGroup)greekFullPanel);
		
		
	}//end of constructor
	//*************************************************************************	
	private void setupGreekPanels(MainFrame mainFrame)
	{//Purpose: setup Panels and layouts that are suitable for different screen
	 //         orientations
	 //Note: the main keyboard layout is cleared and its height is reset
	 //      before the panel for the current orientation is added
		LayoutInflater inflater=mainFrame.getLayoutInflater();
		
		//"clearing" the main Keyboard Layout:
		greekKeyboard.removeAllViews();
		// Orientation is read only here, at construction. The panels chosen then stay fixed for
		// the life of this instance.
		if(mainFrame.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{//portrait screen orientation case:
		 //parameters for standard inflation of Keypad panels:
			greekSmallPanel=inflater.inflate(R.layout.dysolve_keyboard_greek_small, greekKeyboard, false);
			// The capital panel is inflated but not attached. The shift key swaps it in later, so
			// it must exist before listeners are set on it.
			greekCapitalPanel=inflater.inflate(R.layout.dysolve_keyboard_greek_capital, greekKeyboard, false);
			
		//modify (if needed) custom-parameters for "standard height" of keypad
			//set custom panel height:
			greekKeyboardParams.height=LinearLayout.LayoutParams.WRAP_CONTENT;
		//add (custom-modified) Keypad:
			greekKeyboard.addView(greekSmallPanel, greekKeyboardParams);
		}
		else
		{//landscape screen orientation case:
			//parameters for standard inflation of Keypad panel:
			greekFullPanel=inflater.inflate(R.layout.dysolve_keyboard_greek_full, greekKeyboard, false);		
			//modify (if needed) custom-parameters for "standard height" of keypad
			DisplayMetrics metrics = mainFrame.getResources().getDisplayMetrics();
			// heightPixels is the display height in the current orientation, so in landscape it is
			// the short side.
			int screenH=metrics.heightPixels;//screen height in pixels
			// scaledDensity also includes the user's font-size setting, so a larger system font
			// gives a taller keypad.
			float screenD=metrics.scaledDensity;//screen density
			//calculate estimated Height that Keypad will occupy on the screen (in pixels):
			int expectedPanelH=(int)(320*screenD);//"320" denotes the preferred keypad height
				//in scaled density units
			//set upper-limit for acceptable Keypad-panel height (in pixels):
			int limitPanelH=(int)(0.6*screenH);//If the expected keypad-panel height is bigger,
				//then it's upper-limited to 0.6*(screen height)
			//set custom panel height:
			if ( expectedPanelH < limitPanelH )
				greekKeyboardParams.height=expectedPanelH;// fixed height in pixels
			else
				greekKeyboardParams.height=limitPanelH;// 0.6*screen height is maximum here
			//add (custom-modified) Keypad:
			greekKeyboard.addView(greekFullPanel, greekKeyboardParams);
		}
		
	}//end of setupGreekPanels(...)
	//*************************************************************************			
	private void setupKeyOnClickListener(ViewGroup keySet)	
	{//Purpose: recursively (in the manner of the <-depth-first-bypass-algorithm) 
	 //        assign OnClickListener  - "this" for all Buttons 
	 //        and ImageButtons on the keySet - ViewGrop instance
	 //Input:  ViewGroup instance  "keySet" that contains Buttons
	 //        and other ViewGrop instances  
		if (keySet==null) return;
		// The walk is depth first and visits every child. Its recursion depth equals the nesting
		// depth of the layout.
		int childrenCount=keySet.getChildCount();
		for (int i=0; i<childrenCount; i++)
		{
			View view=keySet.getChildAt(i);//get child number "i"
			// Buttons are tested before groups. Any view that is neither a Button, an ImageButton
			// nor a ViewGroup gets no listener.
			if ( (view instanceof Button) || (view instanceof ImageButton) )
			{//basic case - the desired button instance found: 
			 //set  OnClickListener on that found button:
				view.setOnClickListener(this);			
			}
			else
			{//if there is possibility of  recursive  search for Button:						
				// A nested group is searched the same way, so keys can sit inside rows or other
				// sub-layouts.
				if ( view instanceof ViewGroup )
				{//recursively search for buttons 
				 //in the appropriate ViewGroup fragment:
					setupKeyOnClickListener((ViewGroup)view);
				}//end of if(view instanceof ViewGroup){...}
			}//end of else for  non-button case
		}//end of "for (int i=0; i<childrenCount; i++) "loop
	}//end of  setupKeyOnClickListener(.)
	
	//*************************************************************************
	// Listener implementation                    
	//*************************************************************************	
	//*************************************************************************	
	public void onClick(View view)
	{//Purpose: implementation of OnClickListener-interface to handle
	 //         clicks on keys:
	    switch (view.getId())
	    {//purpose: send text data to keyboard manager on keys' presses 
	    	//lower-case letters:	    	
	    	case R.id.keyboard_greek_alpha1:
	    		// Every text key sends one character with mode 0. The ids ending in "1" send
	    		// lower-case letters.
	    		keyboardManager.sendTextToCommandLine("\u03B1",0);
	    		break;	      		    
	    	case R.id.keyboard_greek_betta1:
	    		keyboardManager.sendTextToCommandLine("\u03B2",0);
	    		break;
	    	case R.id.keyboard_greek_gamma1:
	    		keyboardManager.sendTextToCommandLine("\u03B3",0);
	    		break;
	    	case R.id.keyboard_greek_delta1:
	    		keyboardManager.sendTextToCommandLine("\u03B4",0);
	    		break;
	    	case R.id.keyboard_greek_epsilon1:
	    		keyboardManager.sendTextToCommandLine("\u03B5",0);
	    		break;
	    	case R.id.keyboard_greek_zeta1:
	    		keyboardManager.sendTextToCommandLine("\u03B6",0);
	    		break;
	    	case R.id.keyboard_greek_eta1:
	    		keyboardManager.sendTextToCommandLine("\u03B7",0);
	    		break;    		    		    		    		
	    	case R.id.keyboard_greek_theta1:
	    		keyboardManager.sendTextToCommandLine("\u03B8",0);
	    		break;
	    	case R.id.keyboard_greek_iota1:
	    		keyboardManager.sendTextToCommandLine("\u03B9",0);
	    		break;
	    	case R.id.keyboard_greek_kappa1:
	    		keyboardManager.sendTextToCommandLine("\u03BA",0);
	    		break;
	    	case R.id.keyboard_greek_lambda1:
	    		keyboardManager.sendTextToCommandLine("\u03BB",0);
	    		break;    		    		    		    		    		    		
	    	case R.id.keyboard_greek_mu1:
	    		keyboardManager.sendTextToCommandLine("\u03BC",0);
	    		break;
	    	case R.id.keyboard_greek_nu1:
	    		keyboardManager.sendTextToCommandLine("\u03BD",0);
	    		break;
	    	case R.id.keyboard_greek_xi1:
	    		keyboardManager.sendTextToCommandLine("\u03BE",0);
	    		break;	    			    	
	    	case R.id.keyboard_greek_omicron1:
	    		keyboardManager.sendTextToCommandLine("\u03BF",0);
	    		break;
	    	case R.id.keyboard_greek_pi1:
	    		keyboardManager.sendTextToCommandLine("\u03C0",0);
	    		break;
	    	case R.id.keyboard_greek_rho1:
	    		keyboardManager.sendTextToCommandLine("\u03C1",0);
	    		break;
	    	case R.id.keyboard_greek_sigma1:
	    		keyboardManager.sendTextToCommandLine("\u03C3",0);
	    		break;
	    	case R.id.keyboard_greek_tau1:
	    		keyboardManager.sendTextToCommandLine("\u03C4",0);
	    		break;    		    		    		    		    		    		
	    	case R.id.keyboard_greek_upsilon1:
	    		keyboardManager.sendTextToCommandLine("\u03C5",0);
	    		break;
	    	case R.id.keyboard_greek_phi1:
	    		keyboardManager.sendTextToCommandLine("\u03C6",0);
	    		break;
	    	case R.id.keyboard_greek_chi1:
	    		keyboardManager.sendTextToCommandLine("\u03C7",0);
	    		break;
	    	case R.id.keyboard_greek_psi1:
	    		keyboardManager.sendTextToCommandLine("\u03C8",0);
	    		break;    		    		    		    		    		    		    		    		
	    	case R.id.keyboard_greek_omega1:
	    		keyboardManager.sendTextToCommandLine("\u03C9",0);
	    		break;
	    	//capital letters:	    	
	    	case R.id.keyboard_greek_alpha2:
	    		// Ids ending in "2" send the capital form of the same letter, again with mode 0.
	    		keyboardManager.sendTextToCommandLine("\u0391",0);
	    		break;	      		    
	    	case R.id.keyboard_greek_betta2:
	    		keyboardManager.sendTextToCommandLine("\u0392",0);
	    		break;
	    	case R.id.keyboard_greek_gamma2:
	    		keyboardManager.sendTextToCommandLine("\u0393",0);
	    		break;
	    	case R.id.keyboard_greek_delta2:
	    		keyboardManager.sendTextToCommandLine("\u0394",0);
	    		break;
	    	case R.id.keyboard_greek_epsilon2:
	    		keyboardManager.sendTextToCommandLine("\u0395",0);
	    		break;
	    	case R.id.keyboard_greek_zeta2:
	    		keyboardManager.sendTextToCommandLine("\u0396",0);
	    		break;
	    	case R.id.keyboard_greek_eta2:
	    		keyboardManager.sendTextToCommandLine("\u0397",0);
	    		break;    		    		    		    		
	    	case R.id.keyboard_greek_theta2:
	    		keyboardManager.sendTextToCommandLine("\u0398",0);
	    		break;
	    	case R.id.keyboard_greek_iota2:
	    		keyboardManager.sendTextToCommandLine("\u0399",0);
	    		break;
	    	case R.id.keyboard_greek_kappa2:
	    		keyboardManager.sendTextToCommandLine("\u039A",0);
	    		break;
	    	case R.id.keyboard_greek_lambda2:
	    		keyboardManager.sendTextToCommandLine("\u039B",0);
	    		break;   		    		    		    		    		    		
	    	case R.id.keyboard_greek_mu2:
	    		keyboardManager.sendTextToCommandLine("\u039C",0);
	    		break;
	    	case R.id.keyboard_greek_nu2:
	    		keyboardManager.sendTextToCommandLine("\u039D",0);
	    		break;
	    	case R.id.keyboard_greek_xi2:
	    		keyboardManager.sendTextToCommandLine("\u039E",0);
	    		break;	    			    	
	    	case R.id.keyboard_greek_omicron2:
	    		keyboardManager.sendTextToCommandLine("\u039F",0);
	    		break;
	    	case R.id.keyboard_greek_pi2:
	    		keyboardManager.sendTextToCommandLine("\u03A0",0);
	    		break;
	    	case R.id.keyboard_greek_rho2:
	    		keyboardManager.sendTextToCommandLine("\u03A1",0);
	    		break;
	    	case R.id.keyboard_greek_sigma2:
	    		keyboardManager.sendTextToCommandLine("\u03A3",0);
	    		break;    		    		    		    		    		    		
	    	case R.id.keyboard_greek_tau2:
	    		keyboardManager.sendTextToCommandLine("\u03A4",0);
	    		break;
	    	case R.id.keyboard_greek_upsilon2:
	    		keyboardManager.sendTextToCommandLine("\u03A5",0);
	    		break;
	    	case R.id.keyboard_greek_phi2:
	    		keyboardManager.sendTextToCommandLine("\u03A6",0);
	    		break;
	    	case R.id.keyboard_greek_chi2:
	    		keyboardManager.sendTextToCommandLine("\u03A7",0);
	    		break;
	    	case R.id.keyboard_greek_psi2:
	    		keyboardManager.sendTextToCommandLine("\u03A8",0);
	    		break;    		    		    		    		    		    		    		    		
	    	case R.id.keyboard_greek_omega2:
	    		keyboardManager.sendTextToCommandLine("\u03A9",0);
	    		break;    		    		    		
	    	case R.id.keyboard_greek_space:
	    		// Space has its own key and goes through the same text path, mode 0.
	    		keyboardManager.sendTextToCommandLine(" ",0);
	    		break;
	    	case R.id.keyboard_greek_shift:
	    		// Shift only flips the flag and swaps panels; it sends no text. The flag has no
	    		// effect on which letter a key sends, because each key id maps to one fixed
	    		// character.
	    		if (capsLockOn==true)
	    			capsLockOn=false;
	    		else
	    			capsLockOn=true;
	    		//replace the shown panel with the one
	    		//that matches the new caps state:
	    		greekKeyboard.removeAllViews();
	    		// removeAllViews comes first so that only one panel is ever attached. The shared
	    		// params keep the height set in setupGreekPanels.
	    		if (capsLockOn==true)
	    			greekKeyboard.addView(greekCapitalPanel,greekKeyboardParams);
	    		else
	    			greekKeyboard.addView(greekSmallPanel,greekKeyboardParams);
	    		break;
	    	case R.id.keyboard_greek_backspace:
	    		// Backspace is the only key that passes null text, and the only one using mode 1.
	    		keyboardManager.sendTextToCommandLine(null,1);
	    		break;
	    	case R.id.keyboard_greek_hide:
	    		// Hide and return send no text. They only hand control back to the keyboard
	    		// manager.
	    		keyboardManager.hideKeyboard();
	    		break;
	    	case R.id.keyboard_greek_return:
	    		keyboardManager.resetLastDefaultKeyboard();
	    		break;
	    }//end of switch (view.getId())
		
	}//end of  public void onClick(View view)
	//*************************************************************************

    //*************************************************************************
    // the static class related methods                         
    //*************************************************************************	
	//*************************************************************************
	static  View getInstanceView(KeyboardManager keyboardManager, MainFrame mainFrame)
	{//Purpose: construct GreekKeyboard instance and return its view
		// No reference to the instance is kept here. It stays reachable only through the click
		// listeners it set on its own key views.
		GreekKeyboard instance = new GreekKeyboard(keyboardManager, mainFrame);
		return instance.greekKeyboard;
		
	}//end of  getInstanceView(.)

}//end of	class GreekKeyboard 
//*******************************************************************************
