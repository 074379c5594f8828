/*
 * Builds a panel that lists built-in functions grouped into families in an expandable list, all
 * read from string-array resources. listContent and listContentHints are parallel lists filled by
 * addFamily in the order of the family names, so a group and child position picks both a function
 * name and its hint. Tapping a child puts the name in a preview line and, when the hints box is
 * checked, shows its hint in a block that can be closed again. The insert button sends the
 * previewed name to the command line.
 */
package com.jalrero.dysolve.session.gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrero.dysolve.MainFrame;
import com.jalrero.dysolve.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class FunctionViewKeyboard implements View.OnClickListener {
	private KeyboardManager keyboardManager;
	private MainFrame mainFrame;
	private View functionViewKeyboard;
	private LinearLayout hintContentBlock;
	private TextView hintContentLine;
	private CheckBox useHintsOption;
	private TextView functionPreview;
	/**
	 * One list per family; each child is a one-entry map under the key "function", the shape
	 * SimpleExpandableListAdapter reads through childFrom.
	 */
	private ArrayList<ArrayList<Map<String, String>>> listContent;
	/**
	 * Same group and child indices as listContent, holding the hint text for each function.
	 */
	private ArrayList<ArrayList<String>> listContentHints;
	
	private FunctionViewKeyboard(KeyboardManager keyboardManager,
			MainFrame mainFrame, ViewGroup parentPanel){
		this.mainFrame = mainFrame;
		this.keyboardManager = keyboardManager;
		LayoutInflater inflater = mainFrame.getLayoutInflater();
		functionViewKeyboard = inflater.inflate(R.layout.dysolve_keyboard_view_functions, parentPanel, false);
		hintContentBlock = (LinearLayout) functionViewKeyboard.findViewById(R.id.view_functions_hint_content_block);
		// The hint block starts hidden and is shown only by a child click while hints are enabled.
		hintContentBlock.setEnabled(false);
		hintContentBlock.setVisibility(View.GONE);
		hintContentLine = (TextView) functionViewKeyboard.findViewById(R.id.view_functions_hint_content);
		ImageButton hideHintContentButton = (ImageButton) functionViewKeyboard.findViewById(R.id.view_functions_hide_hint_button);
		hideHintContentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hintContentBlock.setEnabled(false);
				hintContentBlock.setVisibility(View.GONE);
			}
		});
		useHintsOption = (CheckBox) functionViewKeyboard.findViewById(R.id.view_functions_use_hints);
		useHintsOption.setChecked(true);
		functionPreview = (TextView) functionViewKeyboard.findViewById(R.id.view_functions_selected_func);
		String[] families = mainFrame.getResources().getStringArray(R.array.function_families);
		String[] familyMathBasic = mainFrame.getResources().getStringArray(R.array.function_family_math_basic);
		String[] familyMathAux = mainFrame.getResources().getStringArray(R.array.function_family_math_aux);
		String[] familyCalculus = mainFrame.getResources().getStringArray(R.array.function_family_calculus);
		String[] familyVectors = mainFrame.getResources().getStringArray(R.array.function_family_vectors);
		String[] familyMatrices = mainFrame.getResources().getStringArray(R.array.function_family_matrices);
		String[] familyPlot = mainFrame.getResources().getStringArray(R.array.function_family_plot);
		String[] familyOde = mainFrame.getResources().getStringArray(R.array.function_family_ode);
		String[] familyMathBasicHints = mainFrame.getResources().getStringArray(R.array.function_family_math_basic_hints);
		String[] familyMathAuxHints = mainFrame.getResources().getStringArray(R.array.function_family_math_aux_hints);
		String[] familyCalculusHints = mainFrame.getResources().getStringArray(R.array.function_family_calculus_hints);
		String[] familyVectorHints = mainFrame.getResources().getStringArray(R.array.function_family_vectors_hints);
		String[] familyMatricesHints = mainFrame.getResources().getStringArray(R.array.function_family_matrices_hints);
		String[] familyPlotHints = mainFrame.getResources().getStringArray(R.array.function_family_plot_hints);
		String[] familyOdeHints = mainFrame.getResources().getStringArray(R.array.function_family_ode_hints);
		
		// Each family name sits in a one-entry map under the key "family", matching groupFrom; the
		// adapter pairs group i with listContent entry i, so the families array has to follow the
		// same order as the addFamily calls below.
		ArrayList<Map <String, String>> familyElements = new ArrayList<Map <String, String>>();
		Map<String, String> element;
		listContent = new ArrayList<ArrayList<Map <String, String>>>();
		listContentHints = new ArrayList<ArrayList<String>>();
		for(String familyElm : families){
			element = new HashMap<String, String>();
			element.put("family", familyElm);
			familyElements.add(element);
		}
		final int groupLayout = R.layout.dysolve_expandable_list_group_item;
		final String[] groupFrom = new String[] { "family" };
		final int[] groupTo = new int[] { android.R.id.text1 };
		
		// The seven calls run in the order basic, auxiliary, calculus, vectors, matrices, plot and
		// ODE, which fixes each family's group index.
		addFamily("function", familyMathBasic, familyMathBasicHints);
		addFamily("function", familyMathAux, familyMathAuxHints);
		addFamily("function", familyCalculus, familyCalculusHints);
		addFamily("function", familyVectors, familyVectorHints);
		addFamily("function", familyMatrices, familyMatricesHints);
		addFamily("function", familyPlot, familyPlotHints);
		addFamily("function", familyOde, familyOdeHints);
		
		final int childLayout = R.layout.dysolve_expandable_list_item;
		final String[] childFrom = new String[] { "function" };
		final int[] childTo = new int[] { android.R.id.text1 };
		SimpleExpandableListAdapter contentAdapter = new SimpleExpandableListAdapter(mainFrame, familyElements, groupLayout, groupFrom,
									groupTo, listContent, childLayout, childFrom, childTo);
		ExpandableListView functionViewer = (ExpandableListView) functionViewKeyboard.findViewById(R.id.view_functions_list);
		functionViewer.setAdapter(contentAdapter);
		functionViewer.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				String functionName;
				String hint;
				// If either list has no entry at the clicked position, the click returns false and
				// leaves the preview and hint unchanged.
				try{
					ArrayList<Map<String, String>> family = listContent.get(groupPosition);
					functionName = family.get(childPosition).get("function");
					hint = listContentHints.get(groupPosition).get(childPosition);
				}catch(IndexOutOfBoundsException e){
					return false;
				}
				functionPreview.setText(functionName);
				// With hints turned off only the preview changes, and any hint block already open
				// stays as it is.
				if(useHintsOption.isChecked()){
					hintContentLine.setText(hint);
					hintContentBlock.setEnabled(true);
					hintContentBlock.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		ImageButton ret = (ImageButton) functionViewKeyboard.findViewById(R.id.view_functions_return);
		ret.setOnClickListener(this);
		ImageButton hide = (ImageButton) functionViewKeyboard.findViewById(R.id.view_functions_hide);
		hide.setOnClickListener(this);
		Button insert = (Button) functionViewKeyboard.findViewById(R.id.view_functions_insert);
		insert.setOnClickListener(this);
	}
	
	/**
	 * Hints are read by the same index as names, so each hint array needs at least as many entries
	 * as its names array; extra hints are ignored, and a shorter array throws while the panel is
	 * being built.
	 */
	private void addFamily(String elmAttribute, String[] elements, String[] elementHints){
		ArrayList<Map<String, String>>  familyElms = new ArrayList<Map<String, String>>();
		ArrayList<String>  familyElmHints = new ArrayList<String>();
		Map<String, String> element;
		for(int i=0; i < elements.length; i++){
			element = new HashMap<String, String>();
			element.put(elmAttribute, elements[i]);
			familyElms.add(element);
			familyElmHints.add(elementHints[i]);
		}
		listContent.add(familyElms);
		listContentHints.add(familyElmHints);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.view_functions_return:
				keyboardManager.setKeyboard(KeyboardManager.TOOL_MENU);
				break;
			case R.id.view_functions_hide:
				keyboardManager.hideKeyboard();
				break;
			case R.id.view_functions_insert:
				// The preview holds the last function clicked and is empty until the first click,
				// which is why an empty preview counts as nothing selected.
				String functionName = functionPreview.getText().toString();
				if(!functionName.isEmpty()){
					keyboardManager.sendTextToCommandLine(functionName, -1);
					keyboardManager.resetLastDefaultKeyboard();
				}else{
					Toast.makeText(mainFrame, "nothing selected!", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		
		}
	}
	
	static View getInstanceView(KeyboardManager keyboardManager,
			MainFrame mainFrame, ViewGroup parentPanel){
		// Only this factory builds the panel; the instance stays reachable through the listeners
		// the constructor set on the returned view.
		FunctionViewKeyboard instance = new FunctionViewKeyboard(keyboardManager, mainFrame, parentPanel);
		return instance.functionViewKeyboard;
	}
}
