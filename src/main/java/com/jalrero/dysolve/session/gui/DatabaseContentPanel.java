/*
 * Lists the components stored in DataBase, filtered by a checkable list of component kinds and a
 * show-predefined checkbox, and sorted by name. The activity itself listens to the delete and
 * clear-all buttons and to item clicks in both lists. Every filter or checkbox change rebuilds
 * componentList and a fresh adapter through updateComponentSet. componentList and componentBox
 * share positions, so a position in the box indexes directly into componentList. Delete sends a
 * remove command to DataBase.process; clear-all goes through a confirmation dialog that calls
 * DataBase.clearDataBase.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.components.MathArray;
import com.jalrero.dysolve.core.components.MathFunction;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Matrix;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.components.Vector;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * <b>DataBase Content Panel</b>
 */

public class DatabaseContentPanel extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView componentBox;
    private ListView componentFilter;
    private CheckBox showPredefinedOption;

    private TextView statusBar;

    /**
     * Kept in the same order as the rows of componentBox and rebuilt in place by
     * updateComponentSet. Any index taken from the box is only valid until the next rebuild.
     */
    LinkedList<MathUnit> componentList;

    AlertDialog dbResetDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.database_content);

        // Must run before updateComponentSet, which reads componentFilter, showPredefinedOption
        // and componentBox. componentList is also created before that first rebuild.
        initializeWindowComponents();

        componentList = new LinkedList<>();

        updateComponentSet();

        // The reset dialog is built once here and shown by clear-all. Yes wipes the database,
        // rebuilds the list, shows a toast and clears the status bar; it cannot be dismissed
        // without choosing.
        AlertDialog.Builder resetDialogBuilder =
                new AlertDialog.Builder(this);

        resetDialogBuilder.setTitle("Database reset!")
                          .setMessage("All created entities will be erased! Are you sure?")
                          .setIcon(R.drawable.reset_button)
                          .setCancelable(false)
                          .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DataBase.clearDataBase();

                                updateComponentSet();

                                Toast.makeText(getApplicationContext(), "All components were removed!", Toast.LENGTH_LONG).show();

                                statusBar.setText("");
                            }
                        })
                        .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        dbResetDialog =
                resetDialogBuilder.create();
    }

    @Override
    public void onClick(View view) {
        switch ( view.getId() ) {
            case R.id.db_content_delete_button : {
                // getCheckedItemPosition returns INVALID_POSITION when no row is checked, which is
                // reported in the status bar instead of indexing the list.
                int position = componentBox.getCheckedItemPosition();

                if ( position == ListView.INVALID_POSITION ) {
                    statusBar.setText(R.string.db_content_nothing_selected);
                }

                else {
                    // Removal goes through the command parser. A failure shows its message in the
                    // status bar, and the list is rebuilt either way.
                    String msg = "remove(" + componentList.get(position).getName() + ")";

                    // remove selected component
                    try {
                        DataBase.process(msg);

                        statusBar.setText(R.string.db_content_entity_removed);
                    } catch (Exception e) {
                        statusBar.setText(e.getMessage());
                    }

                    updateComponentSet();
                }

                break;
            }

            case R.id.db_content_clear_all_button : {

                dbResetDialog.show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        statusBar.setText(""); // clear status bar

        switch ( parent.getId() ) {
            case R.id.db_content_filter_selector : {
                updateComponentSet();

                break;
            }

            // Only Variable rows are evaluated, using computeScalarValue(null). If a referenced
            // component is missing, the code shows the incomplete-definition message and the break
            // leaves the switch before the value line. A parse error leaves value as NaN, so the
            // bar reads, for example, "x = NaN".
            case R.id.db_content_component_selector : {
                MathUnit component =
                        componentList.get(position);

                if ( component instanceof Variable) {
                    double value = Double.NaN;

                    try {
                        value = component.computeScalarValue(null);

                    } catch (ComponentNotFoundException e) {
                        statusBar.setText(R.string.db_content_def_incomplete);

                        break; // finish evaluation

                    } catch (InputParseException ipe) {
                        // value stays NaN
                    }

                    statusBar.setText(component.getName() + " = " + Double.toString(value));

                }

                break;
            }
        }
    }

    public void onCheckboxClicked(View view) {
        statusBar.setText(""); // clear status bar

        switch ( view.getId() ) {
            case R.id.db_content_show_predefined : {
                updateComponentSet();

                break;
            }
        }
    }

    /**
     * Clears the list, then fetches the five kinds from DataBase. It appends the list for each
     * checked filter position from 0 to 4, in the order variables, functions, vectors, matrices,
     * arrays. Predefined entries are dropped unless the checkbox is checked, the rest are sorted
     * by name, and a new adapter is built from each component's toString.
     */
    private void updateComponentSet() {
        componentList.clear();

        LinkedList<MathUnit> predefinedComponents =
                new LinkedList<>();

        LinkedList<MathUnit> variableList =
                DataBase.getSpecificComponentList(Variable.class);

        LinkedList<MathUnit> functionList =
                DataBase.getSpecificComponentList(MathFunction.class);

        LinkedList<MathUnit> vectorList =
                DataBase.getSpecificComponentList(Vector.class);

        LinkedList<MathUnit> matrixList =
                DataBase.getSpecificComponentList(Matrix.class);

        LinkedList<MathUnit> arrayList =
                DataBase.getSpecificComponentList(MathArray.class);

        SparseBooleanArray sbArray =
                componentFilter.getCheckedItemPositions();

        for (int i=0; i < sbArray.size(); i++) {
            int key = sbArray.keyAt(i);

            switch ( key ) {
                case 0 : {
                    if( sbArray.valueAt(key) )
                        componentList.addAll(variableList);

                    break;
                }

                case 1 : {
                    if ( sbArray.valueAt(key) )
                        componentList.addAll(functionList);

                    break;
                }

                case 2 : {
                    if ( sbArray.valueAt(key) )
                        componentList.addAll(vectorList);

                    break;
                }

                case 3 : {
                    if ( sbArray.valueAt(key) )
                        componentList.addAll(matrixList);

                    break;
                }

                case 4 : {
                    if ( sbArray.valueAt(key) )
                        componentList.addAll(arrayList);

                    break;
                }

            }
        }

        // adjust visible list

        for ( MathUnit component : componentList )
            if ( component.isPredefined())
                predefinedComponents.add(component);

        // filter out predefined components (if necessary)
        if ( !showPredefinedOption.isChecked() )
            componentList.removeAll(predefinedComponents);

        // sort according to names
        Comparator<MathUnit> comp
                = new Comparator<MathUnit>() {
            // Uses String.compareTo, which is case-sensitive, so "B" sorts before "a". Sorting is
            // by getName, while the rows display toString.
            public int compare(MathUnit cmp1, MathUnit cmp2) {
                return cmp1.getName().compareTo(cmp2.getName());
            }
        };

        Collections.sort(componentList, comp);

        String[] componentNames =
                new String[componentList.size()];

        for (int i=0; i < componentList.size(); i++)
            componentNames[i] = componentList.get(i).toString();

        ArrayAdapter<String> dbContent =
                new ArrayAdapter<String>(this, R.layout.list_item_simple, componentNames);

        componentBox.setAdapter(dbContent);
    }

    /**
     * The filter list uses the component_filter array with checkbox rows. Every filter item is
     * checked here, so the first updateComponentSet shows all five kinds. Both lists and both
     * buttons report to this activity.
     */
    private void initializeWindowComponents() {
        ImageButton deleteButton = (ImageButton) findViewById(R.id.db_content_delete_button);
        deleteButton.setOnClickListener(this);

        ImageButton clearAllButton = (ImageButton) findViewById(R.id.db_content_clear_all_button);
        clearAllButton.setOnClickListener(this);

        componentFilter = (ListView) findViewById(R.id.db_content_filter_selector);

        ArrayAdapter<CharSequence> filterContent =
                ArrayAdapter.createFromResource(this, R.array.component_filter, R.layout.list_item_checkbox);

        componentFilter.setAdapter(filterContent);
        componentFilter.setOnItemClickListener(this); // update content once item was clicked

        // by default all filters are switched
        for ( int i=0; i < componentFilter.getAdapter().getCount(); i++ )
            componentFilter.setItemChecked(i, true);


        componentBox = (ListView) findViewById(R.id.db_content_component_selector);
        componentBox.setOnItemClickListener(this);

        showPredefinedOption = (CheckBox) findViewById(R.id.db_content_show_predefined);

        statusBar = (TextView) findViewById(R.id.db_content_status_bar);
    }
}
