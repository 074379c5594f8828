/*
 * Shows a stored matrix as a scrollable grid of value cells with numbered column and row headers,
 * and lets the user edit one cell at a time. onCreate runs init first, which measures the screen
 * and font and wires views and listeners, then updateContent, which finds the matrix named in the
 * intent, builds one TextView per element plus header markers, and passes them to
 * updateMatrixElementContainer for layout. Tapping a cell locates it by scanning elementStorage
 * and opens the editor. The set button sends an assignment string to DataBase.process and rebuilds
 * the whole grid, while the header scrollers follow the element area's scroll offsets.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Matrix;
import com.jalrero.dysolve.core.database.DataBase;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Also serves as the click listener for the set, hide and back buttons registered in init.
 */
public class MatrixContentViewer extends Activity implements View.OnClickListener {

    private Context context;

    private Typeface elmTypeFace;
    /**
     * Display scaledDensity, used to turn the fixed cell height of 40 into pixels and to scale the
     * measured character width.
     */
    private float pixelScale;
    /**
     * Pixel width of one monospace character at fontSize; text width is estimated as character
     * count times this value.
     */
    private float fontWidth;
    /**
     * Pixel width of every element cell and column marker, chosen in init so a whole number of
     * columns fills the screen width.
     */
    private int preferredWidth;
    private DecimalFormat valueFormatter;
    private final int fontSize = 16;      //используемый размер шрифта (один на весь view)

    private TextView matrixNameCaption;
    GridLayout columnViewer;
    GridLayout rowViewer;
    GridLayout elementViewer;
    HorizontalScrollView columnScroll;
    ScrollView rowScroll;
    HorizontalScrollView elementHScroll;
    ScrollView elementVScroll;
    private EditText elementEdit;
    private LinearLayout elementEditBlock;


    /**
     * One inner list per matrix row, each holding numCols cells in the same row-major order as
     * data; the cell click handler relies on this order to map a view back to its index.
     */
    private LinkedList<LinkedList<TextView>> elementStorage;
    /**
     * Zero-based position of the last tapped cell, read by onClick to build the assignment.
     */
    private int currElementRowId, currElementColId;

    private LinkedList<TextView> colMarkers;
    private LinkedList<TextView> rowMarkers;

    private Matrix targetComponent;
    private int numRows, numCols;
    /**
     * Row-major values: element (r, c) sits at r * numCols + c.
     */
    private double [] data;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matrix_content_viewer);

        init();
        updateContent();
    } //onCreate


    private void updateContent(){
        Intent input = getIntent();             //получение целей для активити, принятое входящее намерение
        String sourceName = input.getStringExtra("matrixName");

        // An empty name stops here with a message but leaves the activity open with an empty grid.
        if(sourceName.isEmpty()){
            Toast.makeText(getApplicationContext(), "ERROR: Matrix name is empty!", Toast.LENGTH_LONG).show();
            return;
        }

        matrixNameCaption.setText("matrix: " + sourceName);

        // Anything found under the name that is not a Matrix is treated the same as no result.
        MathUnit searchedUnit = DataBase.getComponent(sourceName);
        if(null != searchedUnit && searchedUnit instanceof Matrix) {    //УСПЕХ - поиск
            targetComponent = (Matrix) searchedUnit;
        } else {                                                        //ПРОВАЛ - поиск
            Toast.makeText(getApplicationContext(), "ERROR: No such matrix found!", Toast.LENGTH_LONG).show();
            return;
        }

        numRows = targetComponent.getNumOfRows();
        numCols = targetComponent.getNumOfColumns();
        data = targetComponent.getData();
        // Unlike the earlier failures, this one closes the activity.
        if(numRows > 100 || numCols > 100) {
            Toast.makeText(getApplicationContext(), "Matrix with row/column size " +
                    "greater than 100 can not be shown!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //добавить текстовое поле на каждый элемент списка
        elementStorage.clear();
        // updateContent runs again after each edit, so the old cells and markers must be dropped
        // or new rows would be appended after them.
        colMarkers.clear();
        rowMarkers.clear();

        for(int m = 0; m < numRows; ++m){
           addNewRow(numCols);
        }

        //загрузить значения из хранилища
        int currRowCnt = 0, currColCnt = 0;
        for(LinkedList<TextView> rowTV : elementStorage) {
            for (TextView currMatrixElement : rowTV) {
                double val = data[currRowCnt * numCols + currColCnt];
                String valStr = valueFormatter.format(val);

                // Long values are cut to fit the cell. With fontWidth 20 and preferredWidth 180
                // the limit is 160; a 9-character string needs 180, so maxChars = (180 - 20 - 60)
                // / 20 = 5 and five characters plus "..." are shown.
                float neededWidth = fontWidth * valStr.length();
                if(neededWidth >= preferredWidth - 20) {  //если не достаточно места
                    // Math.max keeps the substring end from going negative when the cell is
                    // narrower than the ellipsis.
                    int maxChars = Math.max(0, (int)((preferredWidth - 20 - 3*fontWidth) / fontWidth));
                    valStr = valStr.substring(0, maxChars) + "...";
                }
                currMatrixElement.setText(valStr); ++currColCnt;
            } //добавление текста
            currColCnt = 0; ++currRowCnt;
        } //for

        //добавление цифр колонок и рядов
        for(int p = 0; p < numCols; ++p) {
            // Header labels are 1-based, matching the indices used in the assignment string built
            // in onClick.
            TextView newElement = createNewListItem(false);
            String numToStr = String.format(Locale.US, "%d", p + 1);
            newElement.setText(numToStr);
            colMarkers.add(newElement);
        }
        for(int p = 0; p < numRows; ++p) {
            TextView newElement = createNewListItem(false);
            String numToStr = String.format(Locale.US, "%d", p + 1);
            newElement.setText(numToStr);
            rowMarkers.add(newElement);
        }
        updateMatrixElementContainer();
    } //updateContent()


    private void addNewRow(int numElements){
        LinkedList<TextView> newRow = new LinkedList<>();
        for(int m = 0; m < numElements; ++m){
            newRow.add(createNewListItem(true));
        }
        elementStorage.add(newRow);
    } //addNewRow


    /**
     * Rebuilds all three grids from the stored lists; removing the old children first lets this
     * run on every refresh.
     */
    private void updateMatrixElementContainer() {
        //обновление таблицы элементов
        elementViewer.removeAllViews();
        // Setting the column count to numCols makes the flat sequence of cells wrap into matrix
        // rows in elementStorage order.
        elementViewer.setColumnCount(numCols);

        for(LinkedList<TextView> rowTV : elementStorage) {        //Добавление в GridLayout каждого TextView
            for (TextView currMatrixElement : rowTV) {
                GridLayout.LayoutParams lParams = new GridLayout.LayoutParams();
                lParams.width = preferredWidth;
                lParams.height = (int)(40 * pixelScale);
                elementViewer.addView(currMatrixElement, lParams);
            }
        }

        //обновление списка цифр-маркировки колонок
        columnViewer.removeAllViews();
        columnViewer.setColumnCount(numCols);
        for(TextView newElement : colMarkers) {        //Добавление в GridLayout каждого TextView
            GridLayout.LayoutParams lParams = new GridLayout.LayoutParams();
            lParams.width = preferredWidth;
            lParams.height = (int)(40 * pixelScale);
            columnViewer.addView(newElement, lParams);
        }

        //обновление списка цифр-маркировки рядов
        rowViewer.removeAllViews();
        for(TextView newElement : rowMarkers) {        //Добавление в GridLayout каждого TextView
            GridLayout.LayoutParams lParams = new GridLayout.LayoutParams();
            lParams.width = GridLayout.LayoutParams.MATCH_PARENT;
            // Row markers use the same height as element cells so each header lines up with its
            // row.
            lParams.height = (int)(40 * pixelScale);
            rowViewer.addView(newElement, lParams);
        }
    } //updateMatrixElementContainer


    /**
     * true builds a matrix cell (calculator_key2 background, click handler); false builds a header
     * marker (calculator_key3 background, no handler).
     */
    private TextView createNewListItem(boolean trueElementFalseMarker){
        final int paddingX = 10;
        TextView newElement = new TextView(context);
        int bgId = (trueElementFalseMarker) ? R.drawable.calculator_key2 : R.drawable.calculator_key3;
        newElement.setBackgroundDrawable(ContextCompat.getDrawable(context, bgId));                            //Назначение стиля textview

        newElement.setPadding(paddingX, 0, paddingX, 0);

        // setTextSize takes scaled units, which is why init multiplies the Paint measurement at
        // the same fontSize by pixelScale.
        newElement.setTextSize(fontSize );
        int txtColorId = (trueElementFalseMarker) ? R.color.dark_gray : R.color.command_line_bg;
        newElement.setTextColor(ContextCompat.getColor(context, txtColorId));                     //Назначение цвета текста
        newElement.setGravity(Gravity.CENTER);           //Это центр текста в квадратике итемайка
        newElement.setTypeface(elmTypeFace, Typeface.NORMAL);

        if(trueElementFalseMarker){         //Обработчик клика на каждом итеме. ТОЛЬКО когда это элемент матрицы а не вспомогательная цифра
            newElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Counters restart at zero and advance while walking the rows until the tapped
                    // view matches. Tapping the second cell of the third row with numCols 4 gives
                    // row 2, column 1, index 9. If no cell matches, the row counter ends at
                    // numRows and the array access below fails.
                    currElementRowId = 0; currElementColId = 0;
                    //поиск позиции нажатого элемента
                    search:
                    for(LinkedList<TextView> rowTV : elementStorage) {
                        for(TextView currMatrixElement : rowTV) {
                            if(currMatrixElement == view){
                                break search;
                            }
                            ++currElementColId;
                        }
                        ++currElementRowId;
                        currElementColId = 0;
                    }

                    double value;
                    try {
                        value = data[currElementRowId * numCols + currElementColId];
                    } catch (IndexOutOfBoundsException e){
                        Toast.makeText(context, "Matrix element not found by unknown reason!",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The editor gets the full formatted value, not the truncated text shown in
                    // the cell.
                    String valueStr = valueFormatter.format(value);
                    elementEdit.setText(valueStr);
                    showElementEditBlock(true);
                } //onClick
            });
        }

        return newElement;
    } //createNewListItem



    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.matrix_content_element_set:               //присвоение нового значения выбранному элементу
                // Builds an assignment with 1-based indices; for matrix A, row 0, column 2 and
                // input 5 this is "A[1,3] = 5". The input text is passed on unchanged for DataBase
                // to parse.
                String correctString = targetComponent.getName() + "[" +
                        String.format(Locale.US, "%d", currElementRowId + 1) + "," +
                        String.format(Locale.US, "%d", currElementColId + 1) + "] = " +
                        elementEdit.getText().toString();
                try {
                    DataBase.process(correctString);
                } catch (InterruptedException iex){
                    Toast.makeText(getApplicationContext(), iex.getMessage(), Toast.LENGTH_LONG).show();
                    break;          //выйти
                }
                // Any message left by the database is shown, then updateContent fetches the matrix
                // again so the grid reflects the new value.
                String lastMsg = DataBase.getLastMessage();
                if(!lastMsg.isEmpty()) Toast.makeText(getApplicationContext(), lastMsg, Toast.LENGTH_LONG).show();
                updateContent();

                showElementEditBlock(false);
                break;

            case R.id.matrix_content_element_hide:
                showElementEditBlock(false);
                break;

            case R.id.matrix_content_back:
                finish();
                break;

            default:
                break;
        }
    } //onClick


    private void showElementEditBlock(boolean showIfTrueHideIfFalse){
        if(showIfTrueHideIfFalse) {
            elementEditBlock.setVisibility(View.VISIBLE);
            elementEditBlock.setEnabled(true);
        }
        else {
            // GONE also removes the block from layout, so it takes no space while hidden.
            elementEditBlock.setVisibility(View.GONE);
            elementEditBlock.setEnabled(false);
        }
    }


    /**
     * Must run before updateContent, which uses the lists, formatter, widths and views set here.
     */
    private void init(){
        currElementRowId = 0; currElementColId = 0;
        // US symbols force '.' as the decimal point; the pattern has no grouping and allows at
        // most 14 fraction digits, dropping trailing zeros.
        valueFormatter = new DecimalFormat("###.##############", DecimalFormatSymbols.getInstance(Locale.US));

        elementStorage = new LinkedList<>();
        rowMarkers = new LinkedList<>();
        colMarkers = new LinkedList<>();

        context = getApplicationContext();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        pixelScale = metrics.scaledDensity;
        // Example: densityDpi 480 and scaledDensity 3 give a first width of 160; a 1080-pixel
        // screen then fits 6 columns, so the final width becomes 180.
        preferredWidth = (int)(metrics.densityDpi / pixelScale);                    //начальная ширина колонки
        final int numOfColumns = metrics.widthPixels / preferredWidth;              //число колонок, помещающихся на экране
        preferredWidth = metrics.widthPixels / numOfColumns;                        //при таком числе колонок новая ширина

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);         //для пересчета ширины текстового поля
        elmTypeFace = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        p.setTextSize(fontSize);
        p.setTypeface(elmTypeFace);
        // Monospace makes "X" representative of every character, so one measurement serves all
        // values.
        fontWidth = p.measureText("X") * pixelScale;

        matrixNameCaption = (TextView)findViewById(R.id.matrix_content_caption);
        columnViewer = (GridLayout)findViewById(R.id.matrix_content_column_list);
        rowViewer = (GridLayout)findViewById(R.id.matrix_content_row_list);
        elementViewer = (GridLayout)findViewById(R.id.matrix_content_element_list);

        columnScroll = (HorizontalScrollView)findViewById(R.id.matrix_content_col_scroll);
        rowScroll = (ScrollView)findViewById(R.id.matrix_content_row_scroll);
        elementHScroll = (HorizontalScrollView)findViewById(R.id.matrix_content_elm_h_scroll);
        elementVScroll = (ScrollView)findViewById(R.id.matrix_content_elm_v_scroll);

        //синхронизация прокрутки маркеров с прокруткой списка значений (средней части)
        elementHScroll.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                    columnScroll.setScrollX(elementHScroll.getScrollX());

                    rowScroll.setScrollY(elementVScroll.getScrollY());
                }
        });

        //подготовка редактирования значений в списке (редактора)
        elementEditBlock = (LinearLayout)findViewById(R.id.matrix_content_element_edit_block);
        // The editor starts hidden until a cell is tapped.
        showElementEditBlock(false);
        elementEdit = (EditText)findViewById(R.id.matrix_content_element_edit);
        Button setValue = (Button)findViewById(R.id.matrix_content_element_set);
        setValue.setOnClickListener(this);
        ImageButton hideValue = (ImageButton)findViewById(R.id.matrix_content_element_hide);
        hideValue.setOnClickListener(this);

        Button back = (Button)findViewById(R.id.matrix_content_back);
        back.setOnClickListener(this);
    } //init


} //matrix viewer class
