package com.jalrero.dysolve.session.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.jalrero.dysolve.MainFrame;
import com.jalrero.dysolve.R;

/**
 * Menu keyboard whose grid items switch to other keyboards; instances exist only through
 * getInstanceView and stay reachable as listeners of their views.
 */
class ToolMenuKeyboard implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private View toolMenuKeyboard;
	private KeyboardManager keyboardManager;
	
	private ToolMenuKeyboard(KeyboardManager keyboardManager, MainFrame mainFrame, ViewGroup parentPanel) {
		
		this.keyboardManager = keyboardManager;
		
		// Not attached here; the parent only supplies layout params, so the caller must add the
		// returned view.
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
		
		// Grid positions map to keyboard numbers out of sequence (2-4 to 12-14, 5-8 to 8-11), so
		// this order must follow the order of the adapter's items.
		switch (position) {
		case 0:
			keyboardManager.setKeyboard(6);
		break;
		case 1:
			keyboardManager.setKeyboard(7);
		break;
		case 2:
			keyboardManager.setKeyboard(12);
		break;
		case 3:
			keyboardManager.setKeyboard(13);
		break;
		case 4:
			keyboardManager.setKeyboard(14);
		break;
		case 5:
			keyboardManager.setKeyboard(8);
		break;
		case 6:
			keyboardManager.setKeyboard(9);
		break;
		case 7:
			keyboardManager.setKeyboard(10);
		break;
		case 8:
			keyboardManager.setKeyboard(11);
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
		
		ToolMenuKeyboard instance = new ToolMenuKeyboard(keyboardManager, mainFrame, parentPanel);
		return instance.toolMenuKeyboard;
		
	}
	
}
