package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Vector;
import com.jalrero.dysolve.core.database.DataBase;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity-type GUI-class, presents viewer of all elements of vector by value.
 * Each item contains ordinal number of element and calculated value of it.
 * User can tap on any element to show window with "manual set" function. If
 * calculated value of element is not acceptably, (e.g. it is irrational value like square root
 * of any not perfect square) user can change it by manually entering value in the field and
 * overwriting element.
 * User can tap the back button to close viewer.
 */
public class VectorContentViewer extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /** Object-caption reference, that contains name of the viewing vector. */
    private TextView vecNameCaption;
    /** Object-list reference, that contains full content of viewing vector. */
    private ListView elementBox;

    /** Layout-container reference, that overlaps bottom of the list when shown. */
    private LinearLayout elementEditBlock;
    /** Edit reference, for entering new value of vector's element. */
    private EditText elementEdit;



    /** Multiple-member container, that represents one element of vector. */
    private static class VectorElement {
        /** Value of element's number, meaning its position in vector (from 1). */
        int position;
        /** Value of element itself. */
        double value;

        VectorElement(int position, double value){
            this.position = position;
            this.value = value;
        }
    }



    /**
     * Adapter class for elementBox object. To generate and give access to elements of list.
     */
    private static class VectorContentAdapter extends ArrayAdapter<VectorElement> {

        /** Formatting object needed to fill textViews properly */
        private DecimalFormat valueFormatter;

        VectorContentAdapter(Context context, ArrayList<VectorElement> elements, DecimalFormat valueFormatter){
            super(context, R.layout.list_item_numbered_element, elements);
            this.valueFormatter = valueFormatter;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent){

            // Get the data item for this position and inflate the view if it is not reused
            VectorElement element = getItem(position);
            // Recycled rows are reused. Their text is overwritten below only when the item is not
            // null.
            if(convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_numbered_element, parent, false);

            // Lookup view for data population
            TextView tvNumber = (TextView) convertView.findViewById(R.id.list_item_element_number);
            TextView tvValue = (TextView) convertView.findViewById(R.id.list_item_element_value);

            // Making sure that data is not null.
            if(element != null){

                // Populate data into template
                tvNumber.setText(String.format(Locale.US,"%d", element.position));
                tvValue.setText(valueFormatter.format(element.value));
            }

            // Return complete view to render
            return convertView;
        }
    }



    /** Targeted vector (Vector object) to be viewed. */
    private Vector targetComponent;
    /** Text-Decimal Format for correct representation of real numbers. */
    private DecimalFormat valueFormatter;

    /**
     * Simple variable to store currently edited position (from 0).
     */
    private int currentPosition;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vector_content_viewer);

        // init has to run first, because updateContent uses the views and the formatter it
        // creates.
        init();
        updateContent();
    }


    /**
     * Main method of this class. Updates content of viewing vector.
     */
    private void updateContent(){

        String vectorName;

        vectorName = getIntent().getStringExtra("vectorName");

        if(vectorName.isEmpty()){

            Toast.makeText(getApplicationContext(), "ERROR: Vector name is empty!", Toast.LENGTH_LONG).show();

        } else {

            vecNameCaption.setText("vector: " + vectorName);

            MathUnit component = DataBase.getComponent(vectorName);
            // A name that exists but is not a Vector gets the same error as a missing name. The
            // list and targetComponent keep whatever they held before.
            if (component != null && component instanceof Vector) {
                targetComponent = (Vector) component;
            } else {

                Toast.makeText(getApplicationContext(), "ERROR: No such vector found!", Toast.LENGTH_LONG ).show();
                return;
            }

            int size = targetComponent.length();
            double[] data = targetComponent.getData();

            ArrayList<VectorElement> content = new ArrayList<>();
            for(int i=0; i<size; i++) {

                // Rows are numbered from 1, so data[0] is shown as element 1.
                content.add(new VectorElement(i+1, data[i]));
            }

            VectorContentAdapter dbContent = new VectorContentAdapter(this, content, valueFormatter);

            elementBox.setAdapter(dbContent);
        }
    }



    @Override
    public void onClick(View view) {
        // Switch for all possible buttons
        switch(view.getId()){

            case R.id.vector_content_element_set:

                // currentPosition is 0-based but the expression index is 1-based. For example,
                // tapping the third row of vector "v" with 4.5 entered sends "v[3] = 4.5".
                String inputLine = targetComponent.getName()
                        +"["+String.format(Locale.US, "%d", currentPosition+1)+"] = "
                        +elementEdit.getText().toString();

                try {

                    DataBase.process(inputLine);

                } catch (InterruptedException iex) {

                    Toast.makeText(getApplicationContext(), iex.getMessage(), Toast.LENGTH_LONG)
                            .show();
                    // On interruption the edit block stays open and the list is not reloaded.
                    return;
                }

                // Any message left by DataBase is shown, whether or not the assignment took
                // effect.
                String message = DataBase.getLastMessage();
                if(!message.isEmpty()){

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
                            .show();
                }

                // The vector is looked up again by name and a new adapter is built, so the rows
                // show what DataBase now stores.
                updateContent();
                showElementEditBlock(false);

                break;

            case R.id.vector_content_element_hide:

                showElementEditBlock(false);

                break;

            case R.id.vector_content_back:

                finish();

                break;

            default:

                break;
        }

    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Switch for all registered listviews
        switch(parent.getId()){

            case R.id.vector_content_element_list:

                double[] data = targetComponent.getData();

                double value;

                try {

                    // The ListView position maps directly to the 0-based array index. A position
                    // past the end of the data is ignored without opening the edit block.
                    value = data[position];

                } catch (IndexOutOfBoundsException ex){

                    return;
                }

                currentPosition = position;
                // The field is prefilled with the formatted value, so submitting it unchanged
                // writes back the value rounded to at most 14 fraction digits.
                elementEdit.setText(valueFormatter.format(value));
                showElementEditBlock(true);

                break;

            default:

                break;
        }
    }



    /**
     * Control method of showing/hiding elementEditBlock part of the viewer.
     * @param isVisible if true - show block. Hides otherwise.
     */
    private void showElementEditBlock(boolean isVisible){
        if(isVisible){

            elementEditBlock.setVisibility(View.VISIBLE);
            // Enabling the container does not change the enabled state of its child views.
            elementEditBlock.setEnabled(true);
        }
        else {

            elementEditBlock.setVisibility(View.GONE);
            elementEditBlock.setEnabled(false);
        }
    }



    /**
     * Constructor-like part for using inside onCreate method.
     * Initializes all private objects of this class.
     */
    private void init(){

        currentPosition = 0;

        // There are at most 14 fraction digits, trailing zeros are dropped, and zero integer
        // digits are allowed. For example, 3.0 gives "3" and 0.5 gives ".5".
        valueFormatter = new DecimalFormat("###.##############", DecimalFormatSymbols.getInstance(Locale.US));

        vecNameCaption = (TextView) findViewById(R.id.vector_content_caption);

        elementBox = (ListView) findViewById(R.id.vector_content_element_list);
        elementBox.setOnItemClickListener(this);

        Button back = (Button) findViewById(R.id.vector_content_back);
        back.setOnClickListener(this);


        elementEditBlock = (LinearLayout) findViewById(R.id.vector_content_element_edit_block);
        // The edit block starts hidden until a row is tapped.
        showElementEditBlock(false);

        elementEdit = (EditText) findViewById(R.id.vector_content_element_edit);

        Button setValue = (Button) findViewById(R.id.vector_content_element_set);
        setValue.setOnClickListener(this);

        Button hideValue = (Button) findViewById(R.id.vector_content_element_hide);
        hideValue.setOnClickListener(this);
    }
}
