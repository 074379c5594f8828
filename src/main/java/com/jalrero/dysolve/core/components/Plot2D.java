package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;
import com.jalrero.dysolve.core.database.MATH;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.Collections;
import java.util.LinkedList;

public class Plot2D extends MathUnit {

    //mathematical context data
    private LinkedList<Series> taskList;                    //data series to plot
    private LinkedList<LinkedList<Tree>> cellTable;         //table of data series names, represented as trees
    private double[] rangeValue;                            //plot limits
    private boolean[] fixedRange;                     //marks user defined range

    //visual context data
    //useful dimension marks area with generated graphics, without left, right, top and bottom offsets
    private float cmpWidth, cmpHeight;
    private float topOffset, bottomOffset, leftOffset, rightOffset;
    private float[] inputBlockDimensions;                   //0) width, 1) height, 2) centerHeight
    private float[] outputBlockDimensions;
    private boolean commonVectorExists;

    //visual context data updated during paint
    private float[] xPosition, yPosition;                   //auxiliary arrays for precise component rendering

    //attribute marks user defined dimension from top
    private boolean enforcedDimension;



    //trivial constants
    private static final int BG_COLOR = 0xFFFFFFFF;
    private static final int FRAME_COLOR = 0xFF000000;
    private static final int AXIS_COLOR = 0xFF323232;
    private static final double xOffset = 1, yOffset = 1;    //ranges dilation constants
    private static final LinkedList<Integer> seriesColorList;

    //range limits saved as strings during rendering
    private StringBuilder[] rangeMarkers;
    private static final String[] rangeMarkerNames = {"Xmin", "Xmax", "Ymin", "Ymax"};

    static {
        seriesColorList = new LinkedList<>();
        seriesColorList.add(0xFFFF0000);         //red
        seriesColorList.add(0xFF00FF00);         //green
        seriesColorList.add(0xFF0000FF);         //blue
        seriesColorList.add(0xFF640A70);
        seriesColorList.add(0xFF035F70);
    }


    /**
     * Creates default 2D plotting component.
     * Initial dimensions are trivial
     */
    public Plot2D() {
        super();

        setName("");

        this.cmpDimension = new float[2];
        // !* convert pixels to real dimension
        this.cmpDimension[0] = 300 * DataBase.getDisplayScaleFactor();
        // Initial plotting area of 300 by 200 units, scaled for the display. Margins are added on
        // top of it.
        this.cmpDimension[1] = 200 * DataBase.getDisplayScaleFactor();

        init();
    }

    private void init() {
        taskList = new LinkedList<>();

        float scaleFactor = DataBase.getDisplayScaleFactor();
        // !* устанавливаем отступы осей с учетом коэффициента увеличения экрана
        leftOffset = 50 * scaleFactor;
        rightOffset = 10 * scaleFactor;
        bottomOffset = 20 * scaleFactor;
        topOffset = 20 * scaleFactor;

        cellTable = new LinkedList<>();
        rangeValue = new double[4];
        fixedRange = new boolean[4];
        inputBlockDimensions = new float[3];
        outputBlockDimensions = new float[2];

        commonVectorExists = false;

        enforcedDimension = false;

        rangeMarkers = new StringBuilder[4];
        for (int i = 0; i < rangeMarkers.length; i++) {
            rangeMarkers[i] = new StringBuilder();
        }
    }



    @Override
    public LinkedList<Tree> getTree() {
        // empty definition
        return null;
    }

    @Override
    public void setTree(LinkedList<Tree> rValue) {
        // empty definition
    }

    /**
     * add tree to plot component
     * @param tree
     */
    @Override
    public void addTree(Tree tree) {
        // empty definition
    }

    /**
     * Checks whether any data series is defined
     * @return true, when no series is defined
     */
    @Override
    public boolean isEmpty() {
        return taskList.isEmpty();
    }

    /**
     * Returns a number of defined series
     * @return integer
     */
    @Override
    public int getNumOfArguments() {
        return taskList.size();
    }

    @Override
    public MathUnit getComponent(String name, int order) {
        //this component can not store components
        return null;
    }

    @Override
    public double computeScalarValue(LinkedList<Variable> arguments)
            throws ComponentNotFoundException, InputParseException {
        //plot has no scalar value
        return Double.NaN;
    }

    @Override
    public ArrayData computeGenericValue(LinkedList<Variable> arguments)
            throws ComponentNotFoundException, InputParseException {
        return null;
    }

    /**
     * Returns a dimension of visual area including offsets
     * @param dimension
     * @return size of area
     */
    @Override
    public float getComponentSize(int dimension) {
        switch (dimension) {
            // Dimension 1 is total width and 2 is total height, margins included. Any other value
            // gives 0.
            case 1:     return cmpDimension[0] + leftOffset + rightOffset;

            case 2:     return cmpDimension[1] + topOffset + bottomOffset;

            default:    return 0;
        }
    }

    @Override
    public float getInstanceSize(int mode, LinkedList<Variable> argumentList, int dimension) {
        //there're no trees to be size dependant, so this will always return zero
        return 0;
    }

    /**
     * Looks through registered series and builds component with transformations and graphics,
     * depending on input data
     * @return sequence of GraphicPrimitives
     */
    @Override
    public LinkedList<GraphicUnit> getComponentPrimitives() {
        //clearing graphics
        cmpGraphicPrimitives.clear();
        //retrieving scale coefficient
        float scaleFactor = DataBase.getDisplayScaleFactor();


        // With no series, only a placeholder text is produced and the metrics are not recomputed.
        if (taskList.isEmpty()) {
            float fontSize = 40 * scaleFactor;
            cmpGraphicPrimitives.add(new GraphicUnit("No data available.", 1,
                    fontSize, fontSize, 0x0065));

            return cmpGraphicPrimitives;
        }


        // Must run first, because the ranges, offsets, label strings and legend positions used
        // below all come from it.
        updatePlotMetrics();
        //computing space transformation, from mathematical coordinates to visual plane
        double[] spaceTransformation = computeSpaceTransformation();

        //inserting axis
        float[] fromPoint = transformPoint(spaceTransformation, rangeValue[0], 0);
        // The x axis is drawn at y=0 across the whole x range. If zero is outside the y range, the
        // line falls into a margin and is covered by the fills below.
        float[] toPoint = transformPoint(spaceTransformation, rangeValue[1], 0);
        cmpGraphicPrimitives.add(new GraphicUnit(
                fromPoint[0] + leftOffset, fromPoint[1] + topOffset,
                toPoint[0] + leftOffset, toPoint[1] + topOffset,
                0.5f * scaleFactor, AXIS_COLOR
        ));
        fromPoint = transformPoint(spaceTransformation, 0, rangeValue[2]);
        toPoint = transformPoint(spaceTransformation, 0, rangeValue[3]);
        cmpGraphicPrimitives.add(new GraphicUnit(
                fromPoint[0] + leftOffset, fromPoint[1] + topOffset,
                toPoint[0] + leftOffset, toPoint[1] + topOffset,
                0.5f * scaleFactor, AXIS_COLOR
        ));


        double[] xData;
        double[] yData;
        float[] xArray;
        float[] yArray;

        int colorIndex = 0;
        for (Series currentTask : taskList) {

            int color;

            try {
                // The colour is picked before the validity check, so invalid series still use up a
                // slot. This keeps curve colours in step with the legend loop below, which picks
                // colours the same way. Both loops must stay identical.
                color = seriesColorList.get(colorIndex++);
            } catch (IndexOutOfBoundsException e) {
                colorIndex = 0;
                color = seriesColorList.get(colorIndex++);
            }


            if (currentTask.isValid) {
                xData = currentTask.getInputVector();
                // a copy, so the corrections below leave the stored data as it is
                yData = currentTask.getOutputVector().clone();

                int pointCount = xData.length;

                //single point is drawn as a dot
                if (pointCount == 1) {
                    fromPoint = transformPoint(spaceTransformation, xData[0], yData[0]);
                    cmpGraphicPrimitives.add(new GraphicUnit(
                            fromPoint[0] + leftOffset, fromPoint[1] + topOffset, 4 * scaleFactor,
                            color));
                    continue;
                }

                xArray = new float[pointCount];
                yArray = new float[pointCount];

                for (int i = 0; i < pointCount; i++) {
                    // a single output value stands for every input element
                    int j = yData.length == 1 ? 0 : i;
                    //correction of y values, to prevent jump from -Infinity to +Infinity
                    //transformPoint would handle finite numbers only
                    if (yData[j] == Double.POSITIVE_INFINITY) {
                        // Infinities and NaN are replaced with finite extremes so the transform
                        // yields finite coordinates. NaN goes to the top of the plot.
                        yData[j] = 1e308;
                    } else if (yData[j] == Double.NEGATIVE_INFINITY) {
                        yData[j] = -1e308;
                    } else if (Double.isNaN(yData[j])) {
                        yData[j] = 1e308;                                //for better visibility upper position is set
                    }

                    fromPoint = transformPoint(spaceTransformation, xData[i], yData[j]);
                    xArray[i] = fromPoint[0] + leftOffset;
                    yArray[i] = fromPoint[1] + topOffset;
                }

                cmpGraphicPrimitives.add(new GraphicUnit(xArray, yArray, 1 * scaleFactor,
                        color));
            }
        }

        //drawing areas
        cmpGraphicPrimitives.add(new GraphicUnit(0, topOffset, leftOffset, cmpDimension[1], BG_COLOR));
        // The margin fills are added after the curves, so they paint over curve segments and axes
        // that fall outside the plotting area. They must stay after the series and before the
        // frame and labels.
        cmpGraphicPrimitives.add(new GraphicUnit(0, 0, getComponentSize(1), topOffset, BG_COLOR));
        cmpGraphicPrimitives.add(new GraphicUnit(leftOffset + cmpDimension[0], topOffset, rightOffset, cmpDimension[1], BG_COLOR));
        cmpGraphicPrimitives.add(new GraphicUnit(0, topOffset + cmpDimension[1], getComponentSize(1), bottomOffset, BG_COLOR));

        //drawing frame
        cmpGraphicPrimitives.add(new GraphicUnit(leftOffset, topOffset, leftOffset,
                topOffset + cmpDimension[1], 1 * scaleFactor, FRAME_COLOR));
        cmpGraphicPrimitives.add(new GraphicUnit(leftOffset, topOffset, leftOffset + cmpDimension[0],
                topOffset, 1 * scaleFactor, FRAME_COLOR));
        cmpGraphicPrimitives.add(new GraphicUnit(leftOffset + cmpDimension[0], topOffset,
                leftOffset + cmpDimension[0], topOffset + cmpDimension[1], 1 * scaleFactor, FRAME_COLOR));
        cmpGraphicPrimitives.add(new GraphicUnit(leftOffset, topOffset + cmpDimension[1],
                leftOffset + cmpDimension[0], topOffset + cmpDimension[1], 1 * scaleFactor, FRAME_COLOR));

        //plotting range labels
        float xCharSize = DataBase.getFontMetrics(1, 2);
        float yCharSize = DataBase.getFontMetrics(2, 2);

        //Xmin
        cmpGraphicPrimitives.add(new GraphicUnit(leftOffset, topOffset + cmpDimension[1],
                leftOffset, topOffset + cmpDimension[1] + 20 * scaleFactor,
                1 * scaleFactor, 0x0065));
        // rangeMarkers is ordered Xmin, Ymin, Xmax, Ymax, which is not the order of rangeValue.
        cmpGraphicPrimitives.add(new GraphicUnit(rangeMarkers[0].toString(), 2,
                leftOffset + 5 * scaleFactor, topOffset + cmpDimension[1] + yCharSize + 3 * scaleFactor,
                0x0065));
        //Ymin
        cmpGraphicPrimitives.add(new GraphicUnit(0, topOffset + cmpDimension[1], leftOffset,
                topOffset + cmpDimension[1], 1 * scaleFactor, 0x0065));
        cmpGraphicPrimitives.add(new GraphicUnit(rangeMarkers[1].toString(), 2,
                5 * scaleFactor, topOffset + cmpDimension[1] - 4 * scaleFactor,
                0x0065));


        cmpGraphicPrimitives.add(new GraphicUnit(leftOffset + cmpDimension[0], topOffset + cmpDimension[1],
                leftOffset + cmpDimension[0], topOffset + cmpDimension[1] + 20 * scaleFactor,
                1 * scaleFactor, 0x0065));
        //Xmax
        cmpGraphicPrimitives.add(new GraphicUnit(rangeMarkers[2].toString(), 2,
                leftOffset + cmpDimension[0] - 5 * scaleFactor - rangeMarkers[2].length() * xCharSize,
                topOffset + cmpDimension[1] + yCharSize + 3 * scaleFactor, 0x0065));

        //Ymax
        cmpGraphicPrimitives.add(new GraphicUnit(0, topOffset, leftOffset,
                topOffset, 1 * scaleFactor, 0x0065));
        cmpGraphicPrimitives.add(new GraphicUnit(rangeMarkers[3].toString(), 2,
                5 * scaleFactor, topOffset + 3 * scaleFactor + yCharSize,
                0x0065));

        //position of "0" in X and Y axes
        if (rangeValue[0] < 0 && rangeValue[1] > 0) {
            // A "0" label is drawn on the x axis only when zero lies strictly inside the range and
            // the label clears the Xmin and Xmax labels, each measured with 10 units of padding.
            float Xmin_token = rangeMarkers[0].toString().length() * xCharSize + 10 * scaleFactor;
            float Xmax_token = rangeMarkers[2].toString().length() * xCharSize + 10 * scaleFactor;
            fromPoint = transformPoint(spaceTransformation, 0, 0);
            if (fromPoint[0] - xCharSize / 2 > Xmin_token &&
                    fromPoint[0] + xCharSize / 2 < cmpDimension[0] - Xmax_token)
                cmpGraphicPrimitives.add(new GraphicUnit("0", 2,
                        leftOffset + fromPoint[0] - xCharSize / 2, topOffset + cmpDimension[1] + yCharSize + 3 * scaleFactor,
                        0x0065));
        }
        // Same rule for the y axis. The "0" label must stay at least one label height plus 6
        // scaled units away from the top and bottom edges.
        if (rangeValue[2] < 0 && rangeValue[3] > 0) {
            fromPoint = transformPoint(spaceTransformation, 0, 0);
            if (fromPoint[1] - yCharSize / 2 > 6 * scaleFactor + yCharSize &&
                    fromPoint[1] + yCharSize / 2 < cmpDimension[1] - yCharSize - 6 * scaleFactor) {
                cmpGraphicPrimitives.add(new GraphicUnit("0", 2,
                        leftOffset - xCharSize - 3 * scaleFactor, topOffset + fromPoint[1] + yCharSize / 2,
                        0x0065));
            }
        }


        //generating series of variable names and placing input vector representation
        float xOffset = leftOffset + cmpDimension[0] / 2 - inputBlockDimensions[0] / 2;
        // Baseline of the x caption: 17 scaled units below the plotting area plus the caption's
        // ascent. Above this line, the caption is centred horizontally under the area. These
        // locals hide the static range-widening constants.
        float yOffset = topOffset + cmpDimension[1] + 17 * scaleFactor + inputBlockDimensions[2];

        // The caption layout must match the width computed in updatePlotMetrics. In particular,
        // each ", " separator takes two character widths there and here.
        switch (taskList.size()) {
            case 0: {   //no data
                break;
            }
            case 1: {       //single series
                Tree tree = taskList.getFirst().getInputTree();
                cmpGraphicPrimitives.addAll(tree.getPrimitives(2, xOffset, yOffset));
                break;
            }
            default: {      //several series
                if (commonVectorExists) {
                    Tree tree = taskList.getFirst().getInputTree();
                    cmpGraphicPrimitives.addAll(tree.getPrimitives(2, xOffset, yOffset));
                } else {
                    for (Series series : taskList) {
                        Tree tree = series.getInputTree();
                        cmpGraphicPrimitives.addAll(tree.getPrimitives(2, xOffset, yOffset));

                        xOffset += tree.getSize(2, 1);

                        if (series != taskList.getLast()) {
                            cmpGraphicPrimitives.add(new GraphicUnit(", ", 2, xOffset, yCharSize / 2 + yOffset, 0x0065));
                            xOffset += 2 * xCharSize;
                        }
                    }
                }
                break;
            }
        }


        //adding tags, selecting colors out of pre-defined list
        colorIndex = 0;
        // Legend entries use xPosition and yPosition, which updatePlotMetrics filled with one
        // entry per series.
        for (int i = 0; i < taskList.size(); i++) {

            int color;

            try {
                color = seriesColorList.get(colorIndex++);
            } catch (IndexOutOfBoundsException e) {
                colorIndex = 0;
                color = seriesColorList.get(colorIndex++);
            }

            // Colour sample from +5 to +20 scaled units. The expression tree starts at +25, so
            // together they fit the 30 units added to each cell width.
            cmpGraphicPrimitives.add(new GraphicUnit(
                            xPosition[i] + 5 * scaleFactor, yPosition[i] + 1,
                            xPosition[i] + 20 * scaleFactor, yPosition[i] + 1,
                            scaleFactor * 3, color)
            );

            Tree tree = taskList.get(i).getOutputTree();
            cmpGraphicPrimitives.addAll(tree.getPrimitives(
                    2,
                    xPosition[i] + 25 * scaleFactor, yPosition[i]
            ));
        }

        return cmpGraphicPrimitives;
    }

    @Override
    public LinkedList<GraphicUnit> getInstancePrimitives(int mode, LinkedList<Variable> arguments, float xOffset, float yOffset) {
        //there're no trees to be instance dependant, so this will always return null
        return null;
    }


    /**
     * There are no custom objects in plot component besides trees.
     * @throws InputParseException
     */
    @Override
    public void validateComponent() throws InputParseException {
        isValid = true;


        //going through data series and validating them, or marking them valid without dynamic arrays
        if (DataBase.dynamicArraysOn()) {
            for (Series series : taskList) {
                series.validate();
            }
        } else {
            for (Series series : taskList) {
                series.isValid = true;
            }
        }
    }

    /**
     * Tree validation redirected here.
     * @param target
     * @param mode
     * @param dynamicArraysOn
     * @throws InputParseException
     */
    @Override
    public MathUnit validateInstance(MathUnit target, int mode, boolean dynamicArraysOn) throws InputParseException {
        return this;
    }


    @Override
    public MathUnit setValue(Action operation, Tree rValue) throws ComponentNotFoundException, InputParseException {
        // empty definition
        return null;
    }


    //displayed geometrical data transformation constants, Xmin, Xmax, Ymin, Ymax
    public double[] getRange() {
        // Returns the internal array in the order Xmin, Xmax, Ymin, Ymax, so writes to it change
        // the plot.
        return rangeValue;
    }

    /**
     * dimension values could be changed via external
     * @param width
     * @param height
     */
    public void setDimension(float width, float height) {
        // Sizes given here include the margins. Once set, they stay in force for every later
        // layout.
        enforcedDimension = true;

        cmpWidth = width;
        cmpHeight = height;

        updatePlotMetrics();
    }


    /**
     * removes all series
     */
    public void clear() {
        // Does not recompute metrics. With no series, rendering shows only the placeholder.
        taskList.clear();
    }

    /**
     * remove one series from vector
     */
    public void removeLastSeries() {
        if (!taskList.isEmpty()) {
            taskList.removeLast();

            //plot metrics and area dimension would also change
            updatePlotMetrics();
        }
    }

    /**
     * setting fixed range
     * @param rangeArray
     * @param markArray
     */
    public void setRange(double[] rangeArray, boolean[] markArray) {
        if (rangeArray != null && rangeArray.length == 4 && markArray != null && markArray.length == 4) {
            // The caller's mark array is kept as it is, not copied. Unmarked values keep their old
            // contents until the next metrics update.
            fixedRange = markArray;

            //defining range values, which were marked as fixed
            for (int i = 0; i < 4; i++) {
                if (markArray[i]) {
                    rangeValue[i] = rangeArray[i];
                }
            }
        }
    }

    /**
     * clears marked range values
     */
    public void resetRange() {
        //resetting marks
        for (int i = 0; i < 4; i++) {
            // Only the marks are cleared. The values are recomputed on the next metrics update.
            fixedRange[i] = false;
        }
    }

    /**
     * sends input expressions to database, according to current series state
     * @throws InterruptedException
     */
    public void sendToDataBase() throws InterruptedException {
        // Rebuilds the command lines that recreate this plot: "plot(" for the first series and
        // "plotAdd(" for the rest. Only the last one carries the four range slots, with unfixed
        // slots left empty. Example with only Xmax fixed at 5: "plot(x, y, , 5.0, , )".
        // processInputData skips such empty slots.
        StringBuilder sentence = new StringBuilder();

        for (Series series : taskList) {
            sentence.setLength(0);

            if (series == taskList.getFirst()) {
                sentence.append("plot(");
            } else {
                sentence.append("plotAdd(");
            }

            sentence.append(series.getInputLine());
            sentence.append(", ");
            sentence.append(series.getOutputLine());

            if (series == taskList.getLast()) {
                //issuing range marks, if any is defined
                sentence.append(", ");

                for (int i = 0; i < 4; i++) {
                    if (fixedRange[i]) {
                        sentence.append(Double.toString(rangeValue[i]));
                    }
                    if (i != 3) {
                        sentence.append(", ");
                    }
                }
            }

            sentence.append(")");

            DataBase.process(sentence.toString());
        }
    }


    //<editor-fold desc="--- component rendering handler">
    /**
     * Re-calculates space transformation coefficients, depending on current series set
     * and range marks
     */
    private void updatePlotMetrics() {
        // Recomputes ranges, label strings, offsets and legend layout from the current series,
        // then resizes the plotting area.
        float scaleFactor = DataBase.getDisplayScaleFactor();

        LinkedList<Double> seriesExtremes = new LinkedList<>();

        for (Series task : taskList) {
            seriesExtremes.add(MATH.minValue(task.getInputVector()));
            seriesExtremes.add(MATH.maxValue(task.getInputVector()));
        }

        if (taskList.isEmpty()) {
            rangeValue[0] = rangeValue[1] = 0;
        } else {
            if (!fixedRange[0]) {
                // Free x limits come from the min and max over every series' input vector. Invalid
                // series still contribute their placeholder point (0, 0).
                rangeValue[0] = Collections.min(seriesExtremes);
            }
            if (!fixedRange[1]) {
                rangeValue[1] = Collections.max(seriesExtremes);
            }
        }
        //expanding range, adding slope
        if (rangeValue[1] == rangeValue[0]) {
            rangeValue[0] -= xOffset;
            rangeValue[1] += xOffset;
        }

        seriesExtremes.clear();
        for (Series task : taskList) {
            seriesExtremes.add(MATH.minValue(task.getOutputVector()));
            seriesExtremes.add(MATH.maxValue(task.getOutputVector()));
        }
        if (taskList.isEmpty()) {
            rangeValue[2] = rangeValue[3] = 0;
        } else {
            if (!fixedRange[2]) {
                rangeValue[2] = Collections.min(seriesExtremes);
                // Infinite y extremes are clamped to finite values before the span is computed.
                if (rangeValue[2] == Double.NEGATIVE_INFINITY) {
                    rangeValue[2] = -1e308;
                } else if (rangeValue[2] == Double.POSITIVE_INFINITY) {
                    rangeValue[2] = 1e308;
                }
            }
            if (!fixedRange[3]) {
                rangeValue[3] = Collections.max(seriesExtremes);
                if (rangeValue[3] == Double.NEGATIVE_INFINITY) {
                    rangeValue[3] = -1e308;
                } else if (rangeValue[3] == Double.POSITIVE_INFINITY) {
                    rangeValue[3] = 1e308;
                }
            }

            // A NaN extreme resets y to 0..0, which the widening below turns into -1..1.
            if (Double.isNaN(rangeValue[2]) || Double.isNaN(rangeValue[3])) {
                rangeValue[2] = rangeValue[3] = 0;
            }
        }
        //expanding range, adding slope
        if (rangeValue[3] == rangeValue[2]) {
            rangeValue[2] -= yOffset;
            rangeValue[3] += yOffset;
        }


        //refreshing marks, to be used in left and bottom offsets
        for (StringBuilder marker : rangeMarkers) {
            marker.setLength(0);
        }
        rangeMarkers[0].append(DataBase.getStringResult(rangeValue[0]));
        rangeMarkers[1].append(DataBase.getStringResult(rangeValue[2]));
        rangeMarkers[2].append(DataBase.getStringResult(rangeValue[1]));
        rangeMarkers[3].append(DataBase.getStringResult(rangeValue[3]));

        //retrieving size of the longest label representation
        //assuming unified font metrics
        float fontSize = DataBase.getFontMetrics(1, 2);

        float Ymin_token = rangeMarkers[1].length() * fontSize;
        float Ymax_token = rangeMarkers[3].length() * fontSize;
        // The left margin fits the longer of the Ymin and Ymax labels plus 10 scaled units. This
        // assumes every character has the same width.
        leftOffset = 10 * scaleFactor + Math.max(Ymin_token, Ymax_token);

        //preparing values, which are needed to get column width
        float totalWidth;

        // An enforced width limits the legend rows. Otherwise the width grows so that the widest
        // single legend cell fits.
        if (enforcedDimension) {
            totalWidth = cmpWidth;
        } else {
            totalWidth = cmpDimension[0] + leftOffset + rightOffset;
        }

        float maxWidth = 0;
        float localWidth = 0;
        xPosition = new float[taskList.size()];
        yPosition = new float[taskList.size()];
        float[] xCellSize = new float[taskList.size()];

        //cell sizes are defined only horizontally, according to external component width
        for (int i = 0; i < taskList.size(); i++) {
            // Cell width is the output tree width plus 30 scaled units for the colour sample and
            // gaps.
            xCellSize[i] = taskList.get(i).getOutputTree().getSize(2, 1) +
                    30 * scaleFactor;
            if (!enforcedDimension) {
                totalWidth = Math.max(totalWidth, xCellSize[i]);
            }
        }



        //scrolls through columns and line-breaks them down if necessary
        cellTable.clear();
        cellTable.add(new LinkedList<Tree>());
        for (int i = 0; i < taskList.size(); i++) {
            float nextXCellSize = xCellSize[i];
            // Starts a new row when the cell doesn't fit in the remaining width. The cell then
            // opens that row. With an enforced width smaller than the first cell, the initial row
            // stays empty.
            if (nextXCellSize > totalWidth - localWidth) {
                cellTable.add(new LinkedList<Tree>());
                localWidth = nextXCellSize;
            } else {
                localWidth += nextXCellSize;
            }

            cellTable.getLast().add(taskList.get(i).getOutputTree());
        }



        //big step through tree table again, to define series and graphics positions
        int cellCounter = 0;
        // Starts at -10 so the first row, after the 10-unit gap below, begins at 0.
        float rowOffset = -10 * scaleFactor;
        int rowStartIndex = 0;                  //at following start = previous end
        for (LinkedList<Tree> rowList : cellTable) {

            float maxCenterHeight = 0;
            float maxDescentHeight = 0;
            float rowLocalWidth = 0;

            rowOffset += 10 * scaleFactor;
            for (Tree tree : rowList) {
                ++cellCounter;
                rowLocalWidth += xCellSize[cellCounter - 1];

                float thisHeight = tree.getSize(2, 2);
                float tCenterHeight = tree.getSize(2, 3);

                maxCenterHeight = Math.max(maxCenterHeight, tCenterHeight);
                maxDescentHeight = Math.max(maxDescentHeight, thisHeight - tCenterHeight);

                maxWidth = Math.max(maxWidth, rowLocalWidth);
            }

            float rowLocalOffset = 0;
            for (int i = rowStartIndex; i < cellCounter; i++) {
                // Every cell in a row shares one baseline: the row top plus the tallest centre
                // height plus 3 scaled units.
                yPosition[i] = rowOffset + maxCenterHeight + 3 * scaleFactor;
                xPosition[i] = rowLocalOffset;

                rowLocalOffset += xCellSize[i];
            }
            //shifting representation to the middle
            float shiftX = (totalWidth - rowLocalOffset) / 2;
            for (int i = rowStartIndex; i < cellCounter; i++) {
                xPosition[i] += shiftX;
            }

            // Cells are numbered consecutively across rows, so the next row starts where this one
            // ended.
            rowStartIndex = cellCounter;

            rowOffset += maxCenterHeight + maxDescentHeight;
        }



        outputBlockDimensions[0] = maxWidth;
        // Total legend height. It is added to the top margin below.
        outputBlockDimensions[1] = rowOffset;

        float ascentHeight, descentHeight;
        ascentHeight = descentHeight = 0;

        //series set analysis
        switch (taskList.size()) {
            case 0: {
                maxWidth = ascentHeight = descentHeight = 0;
                break;
            }
            case 1: {
                //defining inscription
                maxWidth = taskList.getFirst().getInputTree().getSize(2, 1);
                float totalHeight = taskList.getFirst().getInputTree().getSize(2, 2);
                float centerPos = taskList.getFirst().getInputTree().getSize(2, 3);
                ascentHeight = centerPos;
                descentHeight = totalHeight - centerPos;
                break;
            }
            default: {
                //analyzing possibility of representing input data as a whole
                checkCommonInputVector();

                if (commonVectorExists) {
                    maxWidth = taskList.getFirst().getInputTree().getSize(2, 1);
                    float totalHeight = taskList.getFirst().getInputTree().getSize(2, 2);
                    float centerPos = taskList.getFirst().getInputTree().getSize(2, 3);
                    ascentHeight = centerPos;
                    descentHeight = totalHeight - centerPos;
                } else {
                    maxWidth = 0;
                    ascentHeight = 0;
                    descentHeight = 0;
                    for (Series series : taskList) {
                        maxWidth += series.getInputTree().getSize(2, 1);
                        if (series != taskList.getLast())
                            maxWidth += fontSize * 2;

                        float totalHeight = series.getInputTree().getSize(2, 2);
                        float centerPos = series.getInputTree().getSize(2, 3);

                        ascentHeight = Math.max(ascentHeight, centerPos);
                        descentHeight = Math.max(descentHeight, totalHeight - centerPos);
                    }
                }
                break;
            }
        }

        topOffset = 8 * scaleFactor;            //default value

        topOffset += outputBlockDimensions[1];
        // Also stores the caption height in inputBlockDimensions[1]. The bottom margin is 20
        // scaled units plus that height.
        bottomOffset = 20 * scaleFactor + (inputBlockDimensions[1] = ascentHeight + descentHeight);
        inputBlockDimensions[0] = maxWidth;
        inputBlockDimensions[2] = ascentHeight;

        //defining dimension, which responsible for input data representation
        if (enforcedDimension) {
            // With an enforced size, the plotting area is the given total minus the margins just
            // computed.
            cmpDimension[0] = cmpWidth - leftOffset - rightOffset;
            cmpDimension[1] = cmpHeight - topOffset - bottomOffset;
        } else {
            //dimensions for graphical area may be set exclusively from within
            cmpDimension[0] = Math.max(cmpDimension[0], inputBlockDimensions[0] - ((leftOffset + rightOffset) * scaleFactor));
        }
    }

    /**
     * viewing all vectors in series, comparing their names, if all equal, then one shows up
     */
    private void checkCommonInputVector() {
        // True only when the first input is a simple vector and every series' input is a simple
        // vector with the same name. Only then is a single caption shown.
        commonVectorExists = true;

        Vector tVector = taskList.getFirst().getInputTree().getSimpleVector(true);

        if (tVector != null) {
            for (Series series : taskList) {
                Vector vector = series.getInputTree().getSimpleVector(true);

                if (vector == null || !vector.getName().equals(tVector.getName())) {
                    commonVectorExists = false;
                    break;
                }
            }
        } else {
            commonVectorExists = false;
        }
    }
    //</editor-fold>


    //<editor-fold desc="--- data series handler">
    /**
     * argument list analysis to get data series and prepare it for calculation and representation
     * @param arguments array of lines, representing every argument of plot component
     * @throws ComponentNotFoundException
     * @throws InputParseException
     */
    public void processInputData(String[] arguments) throws ComponentNotFoundException, InputParseException {
        LinkedList<Variable> temporary = new LinkedList<>();

        for (String argument : arguments) {
            Variable task = new Variable(argument);
            Tree insert = new Tree();
            insert.parse(argument, false);
            insert.validate(null);
            task.addTree(insert);

            temporary.add(task);
        }

        processInputData(temporary);
    }
    /**
     * the main method of processing arguments of plot(...)
     *
     * first 2 mandatory arguments are data series, following up to 4 are range marks, empty ones are skipped.
     * more than 6 arguments are rejected.
     *
     * @param arguments
     * @throws ComponentNotFoundException
     * @throws InputParseException
     */
    public void processInputData(LinkedList<Variable> arguments) throws ComponentNotFoundException, InputParseException {
        // Arguments are input, output, then up to four optional range values in the order Xmin,
        // Xmax, Ymin, Ymax.
        if (arguments.size() < 2 || arguments.size() > 6) {
            throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
        }
        if (arguments.get(0).isEmpty() || arguments.get(1).isEmpty()) {
            throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
        }

        Tree input = arguments.get(0).getTree().getFirst();
        Tree output = arguments.get(1).getTree().getFirst();

        if (!input.validate(null)) {
            throw new InputParseException(ERR.INVALID_PLOT_INPUT_DATA);
        }
        if (!output.validate(null)) {
            throw new InputParseException(ERR.INVALID_PLOT_OUTPUT_DATA);
        }


        // Every call appends a new series. Earlier series stay until clear or removeLastSeries.
        Series data = new Series(this, computeData(input, output));
        data.setInitExpressions(input, output);
        data.setInitLines(arguments.get(0).getName(), arguments.get(1).getName());

        //series generation
        taskList.addLast(data);

        //processing range value markers; a failed one leaves the plot as it was before this call
        boolean[] fixedBefore = fixedRange.clone();
        double[] rangeBefore = rangeValue.clone();
        for (int i = 2; i < arguments.size(); i++) {

            Variable temporary = arguments.get(i);
            // Empty range arguments are skipped, so later values keep their positions.
            if (temporary.isEmpty())
                continue;

            Tree tree = temporary.getTree().getFirst();

            if (!tree.validate(null)) {
                taskList.removeLast();
                System.arraycopy(fixedBefore, 0, fixedRange, 0, 4);
                System.arraycopy(rangeBefore, 0, rangeValue, 0, 4);
                throw new InputParseException(rangeMarkerNames[i - 2] + " value is invalid!");
            }

            // A range given here stays fixed for later calls until resetRange.
            fixedRange[i - 2] = true;
            rangeValue[i - 2] = tree.computeScalarValue();
        }

        //new render metrics
        updatePlotMetrics();
    }

    /**
     * this function processes tree calculation and generates data array according to calculation strategy,
     * (vector or a scalar value are i/o supported now)
     *
     * @param input
     * @param output
     * @return
     * @throws ComponentNotFoundException
     * @throws InputParseException
     */
    private Series.PlotData computeData(Tree input, Tree output) throws ComponentNotFoundException, InputParseException {
        double[] xData;
        double[] yData;

        //vector mode detection
        Vector argument = input.getSimpleVector(true);
        LinkedList<Vector> calculationArgument = new LinkedList<>();

        // Vector mode: when the input is a simple vector, the output is evaluated once with that
        // vector in calculation mode. A scalar result means the output can be evaluated element by
        // element over the vector.
        if (argument != null) {
            calculationArgument.addLast(argument);

            Array.switchToCalculationMode(calculationArgument, true);

            ArrayData resultTest;
            try {
                resultTest = output.computeGenericValue();
            } finally {
                Array.switchToCalculationMode(calculationArgument, false);
            }

            // An array-valued output is treated as ready-made data, and the direct branch below is
            // used instead.
            if (resultTest.getDimension() != 0) {
                calculationArgument.clear();
            }
        }


        if (!calculationArgument.isEmpty()) {
            double[] xValues = calculationArgument.getFirst().getDataBox().getData();

            ArrayData yResult = ArrayData.createAbstractArray(output, calculationArgument);

            yData = yResult.getData();

            return new Series.PlotData(xValues, yData);
        } else {
            ArrayData result = input.computeGenericValue();
            try {
                result = ArrayData.convertMatrixToVector(result);
            } catch (InvalidArrayContentException e) {
                throw new InputParseException("input data can't be converted to vector!");
            }
            xData = result.getData();

            result = output.computeGenericValue();
            try {
                result = ArrayData.convertMatrixToVector(result);
            } catch (InvalidArrayContentException e) {
                throw new InputParseException("output data can't be converted to vector!");
            }
            yData = result.getData();

            // Lengths must match unless one side has exactly one element.
            if (xData.length != 1 && yData.length != 1 && xData.length != yData.length) {
                throw new InputParseException("vectors must be equal length!");
            }

            return new Series.PlotData(xData, yData);
        }
    }
    //</editor-fold>


    //<editor-fold desc="--- rendering tools">
    /**
     * use context data to generate transformation vector, which helps transforming arbitrary point to
     * component plane.
     *
     * order of coefficients is (x->x, y->x, x->y, y->y, x0, y0)
     *
     * @return transformation vector
     */
    private double[] computeSpaceTransformation() {
        // Builds the affine map from data coordinates to the plotting area, with y flipped so that
        // Ymax lands at the top. Example: width 300 and x range 0..10 give scale 30 and shift 0,
        // so x=5 maps to 150; height 200 and y range -1..1 give scale -100 and shift 100, so y=1
        // maps to 0 and y=-1 maps to 200. The ranges are never equal here, because
        // updatePlotMetrics widens an empty span first.
        double[] transformData = new double[6];

        transformData[0] = Math.abs(cmpDimension[0] / (rangeValue[1] - rangeValue[0]));
        transformData[1] = 0;
        transformData[2] = 0;
        transformData[3] = -Math.abs(cmpDimension[1] / (rangeValue[3] - rangeValue[2]));
        // Shift that moves Xmin to 0.
        transformData[4] = -rangeValue[0] * transformData[0];
        // Shift that moves Ymax to 0. It is the y scale times Ymax, because the y scale is
        // negative.
        transformData[5] = rangeValue[3] * Math.abs(transformData[3]);

        return transformData;
    }

    /**
     * Method for applying transformation to a point
     * @param transformData
     * @param x
     * @param y
     * @return new coordinates array
     */
    private static float[] transformPoint(double[] transformData, double x, double y) {
        float[] newCoord = new float[2];

        // A coefficient array of any other length leaves the point at (0, 0).
        if (transformData.length == 6) {
            // The result is relative to the plotting area and rounded to whole units. Callers add
            // leftOffset and topOffset themselves.
            newCoord[0] = Math.round(transformData[0] * x + transformData[2] * y + transformData[4]);
            newCoord[1] = Math.round(transformData[1] * x + transformData[3] * y + transformData[5]);
        }

        return newCoord;
    }
    //</editor-fold>





    private static class Series {
        /**
         * class for storing objects of data series, which holds data itself, component, trees and plot name.
         * data series could be valid or invalid, depending on errors that may arise during input or specific data
         * computation
         */
        private Plot2D container;
        private PlotData data;          //generated double array ready for plotting
        private Tree inputTree;         //argument function
        private Tree outputTree;        //value function

        //source lines of input and output expressions
        private String inputLine;

        private String outputLine;




        boolean isValid;

        Series(Plot2D container, PlotData data) {
            this.container = container;
            this.data = data;
        }


        void setInitExpressions(Tree input, Tree output) {
            inputTree = input;
            outputTree = output;
        }
        Tree getInputTree() {
            return inputTree;
        }
        Tree getOutputTree() {
            return outputTree;
        }


        double[] getInputVector() {
            return data.inputData;
        }
        double[] getOutputVector() {
            return data.outputData;
        }

        void setInitLines(String inputText, String outputText) {
            inputLine = inputText;
            outputLine = outputText;
        }
        String getInputLine() {
            return inputLine;
        }
        String getOutputLine() {
            return outputLine;
        }


        /**
         * On any failure, the series is marked invalid and its data is replaced with the single
         * point (0, 0), so later range computations still have an element to read.
         */
        void validate() {
            try {
                isValid = inputTree.validate(null) && outputTree.validate(null);
            } catch (InputParseException e) {
                isValid = false;
            }
            if (isValid) {
                try {
                    data = container.computeData(inputTree, outputTree);
                } catch (ComponentNotFoundException | InputParseException e) {
                    isValid = false;
                    data = new PlotData(new double[]{0}, new double[]{0});
                }
            } else {
                data = new PlotData(new double[]{0}, new double[]{0});
            }
        }






        /**
         * helper class to store plot data: x and y axes
         */
        static class PlotData {
            double[] inputData, outputData;

            PlotData(double[] x, double[] y) {
                inputData = x;
                outputData = y;
            }
        }
    }
}
