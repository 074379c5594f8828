/*
 * Builds the menu panel for choosing among keyboards: it inflates a layout, wires the back button
 * to restore the last default keyboard, and wires a grid whose items each switch the
 * KeyboardManager to a given keyboard. Callers only receive the inflated view through
 * getInstanceView, and the instance is reachable only as the listener held by that view's button
 * and grid.
 */
package com.jalrero.dysolve.session.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.jalrero.dysolve.MainFrame;
import com.jalrero.dysolve.R;

class ToolMenuKeyboard implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private View toolMenuKeyboard;
	private KeyboardManager keyboardManager;
	
	private ToolMenuKeyboard(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel) {
		
		this.keyboardManager = keyboardManager;
		
		// attachToRoot is false, so parentPanel only supplies layout parameters and the caller
		// must add the returned view itself.
		toolMenuKeyboard = mainFrame.getLayoutInflater().inflate(R.layout.dysolve_keyboard_menu, parentPanel, false);
		
		final ImageButton back = (ImageButton) toolMenuKeyboard.findViewById(R.id.keyboard_menu_back);
		back.setOnClickListener(this);
		
		final GridView menuItemSpace = (GridView) toolMenuKeyboard.findViewById(R.id.keyboard_menu_space);
		menuItemSpace.setAdapter(new MenuKeyboardItemAdapter(mainFrame));
		menuItemSpace.setVerticalSpacing(5);
		menuItemSpace.setHorizontalSpacing(5);
		menuItemSpace.setOnItemClickListener(this);
		
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.keyboard_menu_back:
			keyboardManager.resetLastDefaultKeyboard();
		break;
		default:
		break;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Positions are adapter indexes, so reordering the adapter's items changes which keyboard
		// each cell opens; positions past 8 do nothing.
		switch (position) {
		case 0:
			keyboardManager.setKeyboard(KeyboardManager.GREEK);
		break;
		case 1:
			keyboardManager.setKeyboard(KeyboardManager.VIEW_FUNCTIONS);
		break;
		case 2:
			keyboardManager.setKeyboard(KeyboardManager.TEMPLATE_LIBRARY);
		break;
		case 3:
			keyboardManager.setKeyboard(KeyboardManager.MANAGE_INTEGRALS);
		break;
		case 4:
			keyboardManager.setKeyboard(KeyboardManager.MANAGE_LIMITS);
		break;
		case 5:
			keyboardManager.setKeyboard(KeyboardManager.MANAGE_VARIABLES);
		break;
		case 6:
			keyboardManager.setKeyboard(KeyboardManager.MANAGE_FUNCTIONS);
		break;
		case 7:
			keyboardManager.setKeyboard(KeyboardManager.MANAGE_VECTORS);
		break;
		case 8:
			keyboardManager.setKeyboard(KeyboardManager.MANAGE_MATRICES);
		break;
		default:
		break;
		}
		
	}
	
	/**
	 * @param keyboardManager the keyboard manager to assign
	 * @param mainFrame - MainFrame activity
	 * @param parentPanel - the space where to place the menu keyboard
	 * @return - the view assigned to the menu keyboard
	 */
	static View getInstanceView(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel) {
		
		// The instance is not kept here; its listeners registered on the views hold it.
		ToolMenuKeyboard instance = new ToolMenuKeyboard(keyboardManager, mainFrame, parentPanel);
		return instance.toolMenuKeyboard;
		
	}
	
}
