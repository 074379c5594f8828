/*
 * Shows a plot preview screen where the user adds or clears series, fixes axis ranges and sends
 * the plot on. One static Plot2D is shared by every instance of this screen, so series stay
 * between openings. onCreate reads the intent's action, input and output extras, changes the plot
 * to match, wires the controls and validates the plot. Drawing goes through ItemWrapper, and each
 * change to the plot is followed by updateGraphicPrimitives() and then invalidate(). The real size
 * of the plot area is only given to the plot once the window's focus changes.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.components.Plot2D;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.InputParseException;

//
// Represents the window to preview, arrange and save the plots
//
public class PlotPreviewPanel extends Activity implements View.OnClickListener {

    /**
     * Static, so it outlives this activity and keeps its series between openings; onCreate resets
     * only its range, and the data is emptied only when the action asks for it.
     */
    private static Plot2D plot = new Plot2D();      // Receives plot creation requests
    private ItemWrapper itemWrapper;                // Draws the plot inside the plot area
    private EditText xMin, xMax, yMin, yMax;        // Edit the current range values
    /**
     * Four bounds in the order x min, x max, y min, y max, read from plot.getRange() in
     * initializeWindowComponents; index i pairs with fixedRange[i].
     */
    private double[] rangeValue;
    /**
     * True where the user has switched that bound from auto to a fixed value; every entry is false
     * after each initializeWindowComponents call.
     */
    private boolean[] fixedRange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.plot_preview);

        // Render GUI components
        itemWrapper = new ItemWrapper(this, plot);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.plotArea);
        mainLayout.addView(itemWrapper, new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


        // Get request type and process it
        Intent intent = getIntent();
        String inputData = intent.getStringExtra("input");
        String outputData = intent.getStringExtra("output");
        // The action extra must be present, since a switch on a null String throws
        // NullPointerException; an action that matches no case leaves the plot data as it was,
        // with only its range reset.
        String action = intent.getStringExtra("action");

        // Before data preparing we should reset the previous range and fixation settings
        plot.resetRange();

        // Each time PlotPreviewPanel is under view, user should query
        // a Plot2D object to get actual data
        switch (action) {
            // Empties the shared plot; the input and output extras are not used.
            case "plotClear":
                plot.clear();
                break;

            // Appends the new series to whatever the shared plot already holds from earlier
            // openings.
            case "plotAdd":
                try {
                    plot.processInputData(new String[] {inputData, outputData});
                } catch (ComponentNotFoundException | InputParseException e) {
                    // finish() only asks for the activity to close, so the rest of onCreate,
                    // including initializeWindowComponents and validation, still runs.
                    finish();
                }
                break;

            // Replaces the plot content with this one request: the plot is cleared first, then the
            // input and output pair is processed.
            case "plot":
                plot.clear();
                try {
                    plot.processInputData(new String[] {inputData, outputData});
                } catch (ComponentNotFoundException | InputParseException e) {
                    finish();
                }
        }

        // Runs after the plot data is processed, so rangeValue is read from the updated plot.
        initializeWindowComponents();
        try {
            // A validation failure is only reported in a long toast; the screen stays open.
            plot.validateComponent();
        } catch (InputParseException ipe) {
            Toast.makeText(getApplicationContext(), ipe.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // hasFocus is not checked, so the size is pushed to the plot on both gaining and losing
        // focus.
        super.onWindowFocusChanged(hasFocus);

        // Get actual dimension of plot area. The method will be invoked after onResume()
        // so the area dimension will be correct; thus we should call updatePlotDimension()
        // rather than onCreate event handler

        updatePlotDimension();
    }

    /**
     * Gives the plot area's pixel width and height to the plot, rebuilds the drawn primitives for
     * that size and asks the view to redraw.
     */
    private void updatePlotDimension() {
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.plotArea);
        plot.setDimension(mainLayout.getWidth(), mainLayout.getHeight());
        itemWrapper.updateGraphicPrimitives();
        itemWrapper.invalidate();
    }

    // Click actions handler
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.sendToSheetButton:
                try {
                    // If the send is interrupted, the exception message is shown and the break
                    // skips the status toast below.
                    plot.sendToDataBase();
                } catch (InterruptedException iex) {
                    Toast.makeText(getApplicationContext(), iex.getMessage(), Toast.LENGTH_LONG).show();
                    break;
                }

                // Checked after the send call, so the message reflects whether the plot held any
                // series.
                if (plot.isEmpty()) Toast.makeText(this, "There is no data to sent...",
                        Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, "plot was sent to Worksheet!", Toast.LENGTH_LONG).show();
                break;

            case R.id.clearLastSeries:
                // Each removal or clear is followed by a rebuild of the primitives and a redraw;
                // without them the view keeps showing the old series.
                plot.removeLastSeries();
                itemWrapper.updateGraphicPrimitives();
                itemWrapper.invalidate();
                break;

            case R.id.clearAll:
                plot.clear();
                itemWrapper.updateGraphicPrimitives();
                itemWrapper.invalidate();
                break;

            // Only fixed bounds are parsed. An unparsable one is replaced by the bad-value text,
            // and the break leaves this case, so setRange is not called. For example, if x min is
            // fixed at "abc" and y max is fixed at "5", the x min box shows the bad-value text and
            // y max is never read. Bounds parsed before a failure stay stored in rangeValue.
            case R.id.plot_prw_apply_settings:
                // Update the plot range and fixation state according to the user input
                if (fixedRange[0]) {
                    try {
                        rangeValue[0] = Double.valueOf(xMin.getText().toString());
                    } catch (NumberFormatException e) {
                        xMin.setText(R.string.plot_preview_bad_value);
                        break;
                    }
                }
                if (fixedRange[1]) {
                    try {
                        rangeValue[1] = Double.valueOf(xMax.getText().toString());
                    } catch (NumberFormatException e) {
                        xMax.setText(R.string.plot_preview_bad_value);
                        break;
                    }
                }
                if (fixedRange[2]) {
                    try {
                        rangeValue[2] = Double.valueOf(yMin.getText().toString());
                    } catch (NumberFormatException e) {
                        yMin.setText(R.string.plot_preview_bad_value);
                        break;
                    }
                }
                if (fixedRange[3]) {
                    try {
                        rangeValue[3] = Double.valueOf(yMax.getText().toString());
                    } catch (NumberFormatException e) {
                        yMax.setText(R.string.plot_preview_bad_value);
                        break;
                    }
                }
                // Bounds left on auto keep the values read when the window was set up, and
                // fixedRange tells the plot which entries are fixed.
                plot.setRange(rangeValue, fixedRange);
                itemWrapper.updateGraphicPrimitives();
                itemWrapper.invalidate();
                break;

            case R.id.plot_prw_back:
                // Leave the plot editor
                Intent intent = new Intent();
                // Both exits return an empty intent, so the caller can tell them apart only by the
                // result code: canceled here and OK below.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;

            case R.id.plot_prw_back_to_ws:
                // Return to WorkSheet
                intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Must run after setContentView, because every view is looked up by id; all buttons share
     * onClick as their handler. Each range box starts with the auto-range text and its flag set to
     * false.
     */
    private void initializeWindowComponents() {
        // Set listener for sending to WorkSheet button
        Button addToWorkSheetButton = (Button) findViewById(R.id.sendToSheetButton);
        addToWorkSheetButton.setOnClickListener(PlotPreviewPanel.this);

        // Set listener for button clearing last plot series
        Button clearLastSeriesButton = (Button) findViewById(R.id.clearLastSeries);
        clearLastSeriesButton.setOnClickListener(PlotPreviewPanel.this);

        // Set listener for clearing button of all plot series
        Button clearAllSeriesButton = (Button) findViewById(R.id.clearAll);
        clearAllSeriesButton.setOnClickListener(PlotPreviewPanel.this);

        rangeValue = plot.getRange();
        fixedRange = new boolean[4];
        xMin = (EditText) findViewById(R.id.plot_prw_x_min);
        xMin.setText(R.string.plot_preview_auto_range);
        // hasFocus is ignored, so the first focus change in either direction fixes the bound and
        // replaces the auto text with Double.toString of the stored value. Once fixed, a bound
        // stays fixed until the window is set up again. The same pattern repeats below for x max,
        // y min and y max at indices 1 to 3.
        xMin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!fixedRange[0]) {
                    fixedRange[0] = true;   // User switched the value from Auto to fixed
                    xMin.setText(Double.toString(rangeValue[0]));
                }
            }
        });

        xMax = (EditText) findViewById(R.id.plot_prw_x_max);
        xMax.setText(R.string.plot_preview_auto_range);
        xMax.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!fixedRange[1]) {
                    fixedRange[1] = true;   // User switched the value from Auto to fixed
                    xMax.setText(Double.toString(rangeValue[1]));
                }
            }
        });

        yMin = (EditText) findViewById(R.id.plot_prw_y_min);
        yMin.setText(R.string.plot_preview_auto_range);
        yMin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!fixedRange[2]) {
                    fixedRange[2] = true;   // User switched the value from Auto to fixed
                    yMin.setText(Double.toString(rangeValue[2]));
                }
            }
        });

        yMax = (EditText) findViewById(R.id.plot_prw_y_max);
        yMax.setText(R.string.plot_preview_auto_range);
        yMax.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!fixedRange[3]) {
                    fixedRange[3] = true;   // User switched the value from Auto to fixed
                    yMax.setText(Double.toString(rangeValue[3]));
                }
            }
        });

        Button applySettings = (Button) findViewById(R.id.plot_prw_apply_settings);
        applySettings.setOnClickListener(PlotPreviewPanel.this);

        Button back = (Button) findViewById(R.id.plot_prw_back);
        back.setOnClickListener(PlotPreviewPanel.this);

        Button backToWS = (Button) findViewById(R.id.plot_prw_back_to_ws);
        backToWS.setOnClickListener(PlotPreviewPanel.this);
    }
}
