/*
 * A settings screen that loads saved values from the "dysolve_settings" preferences and from
 * DataBase into spinners, checkboxes, a seek bar and text fields, then writes changes back to
 * both. Most controls save the moment they change, through the shared click, selection and seek
 * bar callbacks. The scientific-format thresholds and the integration tolerance are read from
 * their text fields only in onDestroy. The view fields are assigned in initializeWindowComponents
 * during onCreate, so onResume can use them to show or hide the purchase-dependent dynamic-array
 * block each time the screen returns to the front.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.tools.BillingManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One instance serves as the listener for all three font spinners, the integration method spinner,
 * the plain checkboxes, the back button and the precision seek bar; each callback branches on the
 * view id.
 */
public class SettingsDialogPanel extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Filled from FNT in initializeWindowComponents; a spinner position indexes this array
	 * directly when a font name is picked.
	 */
	private String[] fontNameList;
	/**
	 * Index of the selected font name
	 */
	public static int currentNameId = 0;

	private String[] fontStyleList;
	/**
	 * Index of the selected font style
	 */
	public static int currentStyleId = 0;

	/**
	 * Sizes are held as text and turned into integers with Integer.parseInt when picked, so each
	 * entry must be a plain integer string.
	 */
	private String[] fontSizeList;
	/**
	 * Index of the selected font size
	 */
	public static int currentSizeId = 4;

	/**
	 * The display's scaledDensity, used to scale symbol sizes into screen pixels before they are
	 * passed to DataBase.setFontMetrics.
	 */
	private float fontScale;

	private EditText minScientificThresholdEdit;
	private EditText maxScientificThresholdEdit;

	private CheckBox scientificFormatOption;
	private LinearLayout scientificRangeEditBlock;

	private EditText riemannIntegralToleranceEdit;

	/**
	 * Mirrors the saved "dysolve_use_dynamic_data" flag so updateDynamicDataBlock can restore the
	 * checkbox once the item counts as purchased.
	 */
	private boolean useDynamicData;
	/**
	 * Starts false, so the first press of the info button shows the block; each later press flips
	 * it again.
	 */
	private boolean dynamicArrayInfoStateVisible;
	private CheckBox dynamicArrayOption;
	private LinearLayout dynamicArrayInfoBlock;
	private TextView alreadyPurchasedCaption;
	private TextView dynamicArrayPurchaseLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_dialog);
		initializeWindowComponents();
	}

	@Override
	protected void onResume() {
		updateDynamicDataBlock();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Settings typed into text fields are saved here, when the screen closes, rather than on
		// every keystroke.
		SharedPreferences preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		if (scientificFormatOption.isChecked()) {

			// A field that does not parse, including an empty one, keeps the default: text "abc"
			// leaves 0.001 as the minimum and 10000 as the maximum.
			float minThreshold = 0.001F;
			try {
				minThreshold = Float.parseFloat(minScientificThresholdEdit.getText().toString());
			} catch (NumberFormatException exception) {
			}
			float maxThreshold = 10000.0F;
			try {
				maxThreshold = Float.parseFloat(maxScientificThresholdEdit.getText().toString());
			} catch (NumberFormatException exception) {
			}
			editor.putBoolean("dysolve_use_scientific_format", true);
			editor.putFloat("dysolve_min_scientific_threshold", minThreshold);
			editor.putFloat("dysolve_max_scientific_threshold", maxThreshold);
			DataBase.setScientificFormattingOptions(true, minThreshold, maxThreshold);

		} else {
			// Only the flag is written here, so thresholds saved earlier stay in preferences,
			// while DataBase receives the defaults.
			editor.putBoolean("dysolve_use_scientific_format", false);
			DataBase.setScientificFormattingOptions(false, 0.001F, 10000.0F);
		}

		// The integration method spinner writes its choice only to DataBase, so the value is
		// copied from there into preferences.
		int riemannIntegrationMethod = DataBase.getRiemannIntegrationMethod();
		editor.putInt("dysolve_riemann_integration_method", riemannIntegrationMethod);

		String tolValue = riemannIntegralToleranceEdit.getText().toString();
		double tolerance;
		try {
			tolerance = Double.parseDouble(tolValue);
		} catch (NumberFormatException exception) {
			tolerance = DataBase.getRiemannIntegralAccuracy();
		}
		// Preferences cannot hold a double, so its 64-bit pattern is stored as a long; putFloat
		// would lose precision.
		long toleranceL = Double.doubleToLongBits(tolerance);
		editor.putLong("dysolve_riemann_integration_tolerance", toleranceL);

		DataBase.setRiemannIntegralAccuracy(tolerance);

		// apply() is asynchronous, but the editor has been handed its values before the activity
		// is torn down.
		editor.apply();
		super.onDestroy();
	}

	/**
	 * Records the chosen index in the matching static field so the next opening of the screen
	 * restores that selection.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.settings_font_name_list:
			FNT.setFontFamilyName(fontNameList[position]);
			currentNameId = position;
			break;
		case R.id.settings_font_style_list:
			FNT.setFontStyle(fontStyleList[position]);
			currentStyleId = position;
			// The style factor is taken from FNT after the new style is set, so DataBase reflects
			// the style just chosen.
			DataBase.setFontStyleFactor(FNT.getFontStyleFactor());
			break;
		case R.id.settings_font_size_list:
			FNT.setFontSize(Integer.parseInt(fontSizeList[position]));
			currentSizeId = position;
			// Order is width and height for argument 1, then width and height for argument 2, each
			// scaled by fontScale: a width of 7 with scaledDensity 2.0 becomes 14.
			float[] dimensions = { fontScale * FNT.getSymbolWidth(1), fontScale * FNT.getSymbolHeight(1), fontScale * FNT.getSymbolWidth(2), fontScale * FNT.getSymbolHeight(2) };
			DataBase.setFontMetrics(dimensions);
			break;
		case R.id.settings_riemann_integration_method_selector:
			// The method is passed to DataBase by its displayed name, not its position, so the
			// spinner's entries must be names DataBase accepts.
			String riemannIntegrationMethod = (String) parent.getItemAtPosition(position);
			DataBase.setRiemannIntegrationMethod(riemannIntegrationMethod);
			break;
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Each checkbox saves its state to preferences as soon as it is clicked; the rounding and
	 * dynamic-array options are also pushed to DataBase at once.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.settings_start_up_quick_guide_show_option:
			CheckBox quickGuideShowOption = (CheckBox) view;
			SharedPreferences preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("dysolve_show_quick_guide", quickGuideShowOption.isChecked());
			editor.apply();
			break;
		case R.id.settings_start_up_launch_calculator_option:
			CheckBox launchCalcOption = (CheckBox) view;
			preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
			editor = preferences.edit();
			editor.putBoolean("dysolve_launch_calculator_by_default", launchCalcOption.isChecked());
			editor.apply();
			break;
		case R.id.settings_rounding_mode:
			CheckBox forcedRoundingModeOption = (CheckBox) view;
			preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
			editor = preferences.edit();
			editor.putBoolean("dysolve_forced_rounding_mode", forcedRoundingModeOption.isChecked());
			editor.apply();
			DataBase.setForcedRoundingMode(forcedRoundingModeOption.isChecked());
			break;
		case R.id.settings_dynamic_array_option:
			// Reads the field rather than the view; the field also updates useDynamicData so
			// updateDynamicDataBlock shows the new state on the next resume.
			useDynamicData = dynamicArrayOption.isChecked();
			preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
			editor = preferences.edit();
			editor.putBoolean("dysolve_use_dynamic_data", useDynamicData);
			editor.apply();
			DataBase.setDynamicArrays(useDynamicData);
			break;
		case R.id.settings_back_button:
			// Closing the screen leads to onDestroy, where the typed thresholds and tolerance are
			// saved.
			finish();
			break;
		}
	}

	/**
	 * Only updates the label while the thumb moves; the value is saved once, in
	 * onStopTrackingTouch, instead of on every step.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.settings_precision_adjuster:
			int decimalAccuracy = seekBar.getProgress();
			TextView accuracyValue = (TextView) findViewById(R.id.settings_precision_value);
			accuracyValue.setText(String.valueOf(decimalAccuracy));
			break;
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * When the drag ends, the label, preferences and DataBase all receive the final position.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.settings_precision_adjuster:
			int decimalAccuracy = seekBar.getProgress();
			TextView accuracyValue = (TextView) findViewById(R.id.settings_precision_value);
			accuracyValue.setText(String.valueOf(decimalAccuracy));
			SharedPreferences preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("dysolve_decimal_accuracy", decimalAccuracy);
			editor.apply();
			DataBase.setDecimalAccuracy(decimalAccuracy);
			break;
		}
	}

	/**
	 * Builds every control from stored state and wires its listener; it must run before onResume,
	 * since updateDynamicDataBlock uses the fields set here.
	 */
	private void initializeWindowComponents() {
		fontNameList = FNT.getSheetFontNameSet();
		fontStyleList = FNT.getSheetFontStyleSet();
		fontSizeList = FNT.getSheetFontSizeSet();
		ArrayAdapter<String> nameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fontNameList);
		nameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner fontNameSpinner = (Spinner) findViewById(R.id.settings_font_name_list);
		fontNameSpinner.setAdapter(nameAdapter);
		fontNameSpinner.setPrompt("fontName");
		// Restores the positions kept in the static fields, so these defaults apply only until a
		// choice is made.
		fontNameSpinner.setSelection(currentNameId);
		fontNameSpinner.setOnItemSelectedListener(this);
		ArrayAdapter<String> styleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fontStyleList);
		styleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner fontStyleSpinner = (Spinner) findViewById(R.id.settings_font_style_list);
		fontStyleSpinner.setAdapter(styleAdapter);
		fontStyleSpinner.setPrompt("Style");
		fontStyleSpinner.setSelection(currentStyleId);
		fontStyleSpinner.setOnItemSelectedListener(this);
		ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fontSizeList);
		sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner fontSizeSpinner = (Spinner) findViewById(R.id.settings_font_size_list);
		fontSizeSpinner.setAdapter(sizeAdapter);
		fontSizeSpinner.setPrompt("Size");
		fontSizeSpinner.setSelection(currentSizeId);
		fontSizeSpinner.setOnItemSelectedListener(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Taken after the spinners are wired but before any font-size choice needs it in
		// onItemSelected.
		fontScale = metrics.scaledDensity;

		SharedPreferences preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);

		CheckBox quickGuideShowOption = (CheckBox) findViewById(R.id.settings_start_up_quick_guide_show_option);
		quickGuideShowOption.setOnClickListener(this);
		boolean showQuickGuide = preferences.getBoolean("dysolve_show_quick_guide", false);
		quickGuideShowOption.setChecked(showQuickGuide);

		CheckBox calculatorByDefault = (CheckBox) findViewById(R.id.settings_start_up_launch_calculator_option);
		calculatorByDefault.setOnClickListener(this);
		boolean launchCalculator = preferences.getBoolean("dysolve_launch_calculator_by_default", false);
		calculatorByDefault.setChecked(launchCalculator);

		// Defaults to 4 digits when nothing is saved, and the value is pushed to DataBase on every
		// opening, not only when changed.
		int decimalAccuracy = preferences.getInt("dysolve_decimal_accuracy", 4);
		SeekBar accuracyAdjuster = (SeekBar) findViewById(R.id.settings_precision_adjuster);
		// Set before the listener is attached, so restoring the position does not run
		// onProgressChanged.
		accuracyAdjuster.setProgress(decimalAccuracy);
		accuracyAdjuster.setOnSeekBarChangeListener(this);
		DataBase.setDecimalAccuracy(decimalAccuracy);
		TextView accuracyValue = (TextView) findViewById(R.id.settings_precision_value);
		accuracyValue.setText(String.valueOf(decimalAccuracy));

		boolean forcedRoundingMode = preferences.getBoolean("dysolve_forced_rounding_mode", false);
		DataBase.setForcedRoundingMode(forcedRoundingMode);
		CheckBox forcedRoundingModeOption = (CheckBox) findViewById(R.id.settings_rounding_mode);
		forcedRoundingModeOption.setChecked(forcedRoundingMode);
		forcedRoundingModeOption.setOnClickListener(this);

		// Scientific format is on by default, with 0.001 and 10000 as the default limits.
		boolean useScientificFormat = preferences.getBoolean("dysolve_use_scientific_format", true);
		float minScientificThreshold = preferences.getFloat("dysolve_min_scientific_threshold", 0.001F);
		float maxScientificThreshold = preferences.getFloat("dysolve_max_scientific_threshold", 10000.0F);
		scientificRangeEditBlock = (LinearLayout) findViewById(R.id.settings_scientific_limits_block);
		minScientificThresholdEdit = (EditText) findViewById(R.id.settings_scientific_min_limit_edit);
		maxScientificThresholdEdit = (EditText) findViewById(R.id.settings_scientific_max_limit_edit);
		scientificFormatOption = (CheckBox) findViewById(R.id.settings_use_scientific_format_mode);
		// The range fields are shown only while scientific format is checked; hiding them does not
		// clear them, and onDestroy then skips parsing them.
		scientificFormatOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				boolean useScientificFormat = ((CheckBox) view).isChecked();
				if (useScientificFormat) {
					scientificRangeEditBlock.setVisibility(View.VISIBLE);
					scientificRangeEditBlock.setEnabled(true);
				} else {
					scientificRangeEditBlock.setVisibility(View.GONE);
					scientificRangeEditBlock.setEnabled(false);
				}
			}
		});
		// Matches the initial visibility to the saved flag, since the click listener only runs on
		// user clicks.
		if (useScientificFormat) {
			scientificFormatOption.setChecked(true);
			scientificRangeEditBlock.setVisibility(View.VISIBLE);
			scientificRangeEditBlock.setEnabled(true);
		} else {
			scientificFormatOption.setChecked(false);
			scientificRangeEditBlock.setVisibility(View.GONE);
			scientificRangeEditBlock.setEnabled(false);
		}

		// No grouping and up to ten fraction digits. The ten-digit limit hides float noise, so
		// 0.001F is shown as ".001" rather than as its longer double expansion. The result must
		// stay parsable by Float.parseFloat in onDestroy, so the point is used in every locale.
		DecimalFormat valueFormatter = new DecimalFormat("###.##########", new DecimalFormatSymbols(Locale.US));
		minScientificThresholdEdit.setText(valueFormatter.format(minScientificThreshold));
		maxScientificThresholdEdit.setText(valueFormatter.format(maxScientificThreshold));

		// The checkbox is not set from this value here; updateDynamicDataBlock applies it only if
		// the item is purchased.
		useDynamicData = preferences.getBoolean("dysolve_use_dynamic_data", false);

		dynamicArrayOption = (CheckBox) findViewById(R.id.settings_dynamic_array_option);
		// Starts disabled; only updateDynamicDataBlock enables it, and only for a purchased item.
		dynamicArrayOption.setEnabled(false);
		dynamicArrayOption.setOnClickListener(this);

		dynamicArrayInfoBlock = (LinearLayout) findViewById(R.id.settings_dynamic_array_info_block);

		final ImageButton showDynamicArrayInfo = (ImageButton) findViewById(R.id.settings_dynamic_array_visibility_button);
		// Toggles the info block and swaps the arrow icon to match its new state.
		showDynamicArrayInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dynamicArrayInfoStateVisible = !dynamicArrayInfoStateVisible;
				if (dynamicArrayInfoStateVisible) {
					dynamicArrayInfoBlock.setEnabled(true);
					dynamicArrayInfoBlock.setVisibility(View.VISIBLE);
					showDynamicArrayInfo.setImageResource(R.drawable.keyboard_hide_small_up);
				} else {
					dynamicArrayInfoBlock.setEnabled(false);
					dynamicArrayInfoBlock.setVisibility(View.GONE);
					showDynamicArrayInfo.setImageResource(R.drawable.keyboard_hide_small_down);
				}
			}
		});
		alreadyPurchasedCaption = (TextView) findViewById(R.id.settings_dynamic_array_already_purchased_info);

		dynamicArrayPurchaseLauncher = (TextView) findViewById(R.id.settings_dynamic_array_purchase_launcher);
		// Opens BillingManagementPanel with the action and item id as extras; on return, onResume
		// refreshes the block.
		dynamicArrayPurchaseLauncher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SettingsDialogPanel.this, BillingManagementPanel.class);
				intent.putExtra("billing_action", "billing_action_purchase");
				intent.putExtra("billing_target", "dysolve_free_upgrade_001_dynamic_data");
				startActivity(intent);
			}
		});

		ArrayAdapter<String> riemannIntegrationMethodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, DataBase.getRiemannIntegrationMethodNameSet());
		riemannIntegrationMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner riemannIntegrationMethodSelector = (Spinner) findViewById(R.id.settings_riemann_integration_method_selector);
		riemannIntegrationMethodSelector.setAdapter(riemannIntegrationMethodAdapter);
		riemannIntegrationMethodSelector.setPrompt(DataBase.getRiemannIntegrationMethodName());
		// Selection comes from DataBase's current method index, so the spinner's entries must be
		// in the same order as DataBase's name set.
		riemannIntegrationMethodSelector.setSelection(DataBase.getRiemannIntegrationMethodIndex());
		riemannIntegrationMethodSelector.setOnItemSelectedListener(this);

		riemannIntegralToleranceEdit = (EditText) findViewById(R.id.settings_riemann_integration_tolerance_edit);
		double tolerance = DataBase.getRiemannIntegralAccuracy();
		// Scientific notation keeps small tolerances readable, and Double.parseDouble reads it
		// back, so the point is used in every locale. For example, 0.0001 is shown as "1.00E-04".
		DecimalFormat toleranceFormatter = new DecimalFormat("0.00E00", new DecimalFormatSymbols(Locale.US));
		riemannIntegralToleranceEdit.setText(toleranceFormatter.format(tolerance));

		Button riemannIntegralToleranceInsertExp = (Button) findViewById(R.id.settings_riemann_integration_tolerance_insert_exp);
		// Puts "E-" at the cursor to help type a negative exponent: text "1" with the cursor at
		// its end becomes "1E-", and the cursor moves to the end for the digits.
		riemannIntegralToleranceInsertExp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int position = riemannIntegralToleranceEdit.getSelectionStart();
				String line = riemannIntegralToleranceEdit.getText().toString();
				line = line.substring(0, position) + "E-" + line.substring(position, line.length());
				riemannIntegralToleranceEdit.setText(line);
				riemannIntegralToleranceEdit.setSelection(line.length());
			}
		});

		Button backButton = (Button) findViewById(R.id.settings_back_button);
		backButton.setOnClickListener(this);
	}

	/**
	 * Chooses between the purchased caption and the purchase link from BillingManager's current
	 * answer, and lets the checkbox be used only when purchased.
	 */
	private void updateDynamicDataBlock() {
		boolean dynamicArraysPurchased = BillingManager.isItemPurchased("dysolve_free_upgrade_001_dynamic_data");
		if (dynamicArraysPurchased) {
			dynamicArrayOption.setEnabled(true);
			dynamicArrayOption.setChecked(useDynamicData);
			alreadyPurchasedCaption.setEnabled(true);
			alreadyPurchasedCaption.setVisibility(View.VISIBLE);
			dynamicArrayPurchaseLauncher.setEnabled(false);
			dynamicArrayPurchaseLauncher.setVisibility(View.GONE);
		} else {
			alreadyPurchasedCaption.setEnabled(false);
			alreadyPurchasedCaption.setVisibility(View.GONE);
			dynamicArrayPurchaseLauncher.setEnabled(true);
			dynamicArrayPurchaseLauncher.setVisibility(View.VISIBLE);
		}
	}
}
