package com.jalrero.dysolve.core.database;

import com.jalrero.dysolve.core.components.Block;
import com.jalrero.dysolve.core.components.CMD;
import com.jalrero.dysolve.core.components.ElementaryFunction;
import com.jalrero.dysolve.core.components.ForLoop;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.IfBlock;
import com.jalrero.dysolve.core.components.MathArray;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Matrix;
import com.jalrero.dysolve.core.components.SpecialFunction;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.components.Vector;
import com.jalrero.dysolve.core.components.WhileLoop;
import com.jalrero.dysolve.core.parser.ARG;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Input;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

/**
 * Subsystem for managing project data.
 */
public class DataBase {

    private static boolean dynamicArrays;
    private static boolean zeroIndexBase;
    private static boolean wasComponentCreated;

    private static String lastMessage, lastInput;
    private static int currInputPosition, lastErrorCode;

    private static final String EMPTY_STRING = "";

    private static int currID;
    /**
     * Written by the multi-statement worker and read by the thread that called process, hence
     * volatile.
     */
    private static volatile boolean calculationCompleted;

    private static boolean useScientificFormat;
   
    private static DecimalFormat resultFormat;
    private static DecimalFormat resultFormatScientific;
    private static boolean forcedRoundingMode;
    private static int decimalAccuracy;
    private static float minScientificThreshold;
    private static float maxScientificThreshold;

    private static int riemannIntegrationMethod;
    private static int riemannIntegralInitDivisions;
    private static double riemannIntegralAccuracy;
    private static LinkedHashMap<String, Integer> riemannIntegrationMethodSet;

    /**
     * Basic symbol width.
     */
    public static final int WIDTH = 1;
    /**
     * Basic symbol height.
     */
    public static final int HEIGHT = 2;

    /**
     * Basic font style.
     */
    public static final int BASIC_FONT = 1;
    /**
     * Smaller font style, typically applicable to display components' indexes.
     */
    public static final int SMALL_FONT = 2;

    private static float basicSymbolWidth, basicSymbolHeight, powerSymbolWidth, powerSymbolHeight;
    private static float displayScaleFactor;
    private static float fontStyleFactor;

    private static LinkedList<Statement> actionHistory;

    private static LinkedList<String> invalidComponents;

    private static LinkedList<MathUnit> componentList;
    public static Block activeBlock;

    /**
     * Read by isCalculationRunning from threads other than the one that assigned it.
     */
    private static volatile SingleStatementThread singleStatementTask;
    private static volatile MultiStatementThread multiStatementTask;
    private static String lineSeparator = "\n";

    /**
     * Constant indicating default color.
     */
    public static final int DEFAULT_COLOR = 101;

    /**
     * Constant indicating color of variable's elements.
     */
    public static final int VARIABLE_COLOR = 102;
    /**
     * Constant indicating color of arithmetical operators and functions.
     */
    public static final int FUNCTION_COLOR = 103;
    /**
     * Constant indicating color of vector elements.
     */
    public static final int VECTOR_COLOR = 104;
    /**
     * Constant indicating color of matrix elements.
     */
    public static final int MATRIX_COLOR = 105;
    /**
     * Constant indicating color of array elements.
     */
    public static final int ARRAY_COLOR = 106;
    /**
     * Constant indicating color of if, for and while keywords.
     */
    public static final int IF_COLOR = 107;
    /**
     * Constant indicating red color.
     */
    public static final int COLOR_RED = 108;

    static {
        // The collections must exist before createPredefinedContent runs at the end of this block,
        // because it appends to componentList and takes IDs from currID.
        actionHistory = new LinkedList<>();
        componentList = new LinkedList<>();
        invalidComponents = new LinkedList<>();

        currID = 0;
        currInputPosition = 0;
        lastInput = "";
        lastErrorCode = 0;
        decimalAccuracy = 4;
        forcedRoundingMode = false;

        resultFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        resultFormatScientific = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        resultFormatScientific.applyPattern("0.###E0");

        // Only these two symbols are set explicitly. The decimal point is then '.' whatever the
        // default locale is.
        DecimalFormatSymbols customSettings = new DecimalFormatSymbols();
        customSettings.setDecimalSeparator('.');
        customSettings.setGroupingSeparator(' ');
        resultFormat.setDecimalFormatSymbols(customSettings);
        resultFormat.setMaximumFractionDigits(decimalAccuracy);
        resultFormat.setRoundingMode(RoundingMode.HALF_EVEN);

        minScientificThreshold = 1.0e-3f;
        maxScientificThreshold = 10000.0f;

        riemannIntegrationMethod = MATH.RIEMANN_INTEGRATION_METHOD_TRAPEZIUM;
        riemannIntegralInitDivisions = 1000;
        riemannIntegralAccuracy = 1.0E-5;

        riemannIntegrationMethodSet = new LinkedHashMap<>();
        riemannIntegrationMethodSet.put("Rectangles", MATH.RIEMANN_INTEGRATION_METHOD_RECTANGLES);
        riemannIntegrationMethodSet.put("Trapeziums", MATH.RIEMANN_INTEGRATION_METHOD_TRAPEZIUM);
        riemannIntegrationMethodSet.put("Simpson", MATH.RIEMANN_INTEGRATION_METHOD_SIMPSON);

        basicSymbolWidth = 10.0f;
        basicSymbolHeight = 15.0f;
        powerSymbolWidth = 7.0f;
        powerSymbolHeight = 11.0f;

        displayScaleFactor = 1.0f;
        fontStyleFactor = 1.0f;

        setZeroIndexBase(false);
        createPredefinedContent();
    }

    private DataBase() {
    } //non-object class

    /**
     * Configures font metric values for scaling graphic patterns. System-specific method likely to be called at program execution.
     *
     * @param metrics values of font-specific parameters
     */
    public static void setFontMetrics(float[] metrics) {
        // Any array not exactly four long is ignored. The order is basic width, basic height,
        // small width, small height.
        if (metrics != null && metrics.length == 4) {
            basicSymbolWidth = metrics[0];
            basicSymbolHeight = metrics[1];
            powerSymbolWidth = metrics[2];
            powerSymbolHeight = metrics[3];
        }
    }

    /**
     * Sets display scale factor for programs with graphic interface.
     *
     * @param scale value of the applied display scale factor
     */
    public static void setDisplayScaleFactor(float scale) {
        displayScaleFactor = scale;
    }

    /**
     * Gets the value of the display scale factor.
     *
     * @return display scale factor
     */
    public static float getDisplayScaleFactor() {
        return displayScaleFactor;
    }

    /**
     * Sets font style scale factor to increase or decrease quality of fonts used for displaying math components.
     *
     * @param scale value of the applied font style scale factor
     */
    public static void setFontStyleFactor(float scale) {
        fontStyleFactor = scale;
    }

    /**
     * Gets font style scale factor.
     *
     * @return font style scale factor
     */
    public static float getFontStyleFactor() {
        return fontStyleFactor;
    }

    /**
     * Gets values of dimension-specific parameters of basic characters.
     * @param metricsType dimension of the font metric intended to be got
     * @param fontType font type for which the font metric is applied
     * @return value of the parameter current font settings
     */
    public static float getFontMetrics(int metricsType, int fontType) {
        switch (metricsType) {
            case WIDTH:
                switch (fontType) {
                    case BASIC_FONT:
                        return basicSymbolWidth;
                    case SMALL_FONT:
                        return powerSymbolWidth;
                    default:
                        break;
                }
                break;
            case HEIGHT:
                switch (fontType) {
                    case BASIC_FONT:
                        return basicSymbolHeight;
                    case SMALL_FONT:
                        return powerSymbolHeight;
                    default:
                        break;
                }
                break;
        }
        // Reached for any unknown metric or font type combination.
        return 0.0f;
    }

    /**
     * Sets decimal accuracy for number formatting.
     *
     * @param numOfDigits obvious meaning
     */
    public static void setDecimalAccuracy(int numOfDigits) {
        // Values outside 0 to 10 are ignored, and the previous accuracy is kept.
        if (numOfDigits >= 0 && numOfDigits <= 10) {
            decimalAccuracy = numOfDigits;
            resultFormat.setMaximumFractionDigits(decimalAccuracy);
        }
    }

    /**
     * Gets current decimal accuracy for number formatting.
     *
     * @return number of digits after decimal separator
     */
    public static int getDecimalAccuracy() {
        return decimalAccuracy;
    }

    /**
     * Forces rounding of results to accuracy defined by user.
     *
     * @param mode set true, if rounding accuracy isn't to be enhanced automatically
     * @see setDecimalAccuracy()
     */
    public static void setForcedRoundingMode(boolean mode) {
        forcedRoundingMode = mode;
    }

    /**
     * Sets formatting of big and small result values into scientific format.
     *
     * @param isOn turns scientific format on or off
     * @param smallThreshold absolute value of small numbers, by which they are converted into scientific format
     * @param bigThreshold absolute value of big numbers, by which they are converted into scientific format
     */
    public static void setScientificFormattingOptions(boolean isOn, float smallThreshold, float bigThreshold) {
        useScientificFormat = isOn;
        minScientificThreshold = smallThreshold;
        maxScientificThreshold = bigThreshold;
    }

    /**
     * Sets Riemann integration method for resolving integrals with special functions.
     *
     * @param methodID method code
     */
    public static void setRiemannIntegrationMethod(int methodID) {
        // Unknown codes fall back to 1. Together with the initial value 2, this keeps the current
        // method always one of the codes in riemannIntegrationMethodSet.
        if (riemannIntegrationMethodSet.containsValue(methodID)) {
            riemannIntegrationMethod = methodID;
        } else {
            riemannIntegrationMethod = MATH.RIEMANN_INTEGRATION_METHOD_RECTANGLES;
        }
    }

    /**
     * Sets integration method string code for resolving integrals with special functions.
     *
     * @param key string code of the holding integration method
     */
    public static void setRiemannIntegrationMethod(String key) {
        if (riemannIntegrationMethodSet.containsKey(key)) {
            riemannIntegrationMethod = riemannIntegrationMethodSet.get(key);
        } else {
            riemannIntegrationMethod = MATH.RIEMANN_INTEGRATION_METHOD_RECTANGLES;
        }
    }

    /**
     * Gets current Riemann integration method.
     *
     * @return integration method code
     */
    public static int getRiemannIntegrationMethod() {
        return riemannIntegrationMethod;
    }

    /**
     * Gets position index of the current Riemann integration method.
     *
     * @return method index
     */
    public static int getRiemannIntegrationMethodIndex() {
        // The index is the method's position in insertion order: Rectangles 0, Trapeziums 1,
        // Simpson 2. Since the current code is always in the set, the loop always breaks before
        // running off the end.
        int index = 0;
        Set<String> methodNameSet = riemannIntegrationMethodSet.keySet();
        for (String name : methodNameSet) {
            if (riemannIntegrationMethodSet.get(name) == riemannIntegrationMethod) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Gets currently used Riemann integration method's name.
     *
     * @return string label of the method
     */
    public static String getRiemannIntegrationMethodName() {
        Set<String> methodNameSet = riemannIntegrationMethodSet.keySet();
        Iterator<String> iter = methodNameSet.iterator();
        while (iter.hasNext()) {
            String curr = iter.next();
            if (riemannIntegrationMethodSet.get(curr) == riemannIntegrationMethod) {
                return curr;
            }
        }
        return "";
    }

    /**
     * Creates a copy of set of available methods and returns it as a string array.
     *
     * @return list of available methods
     */
    public static String[] getRiemannIntegrationMethodNameSet() {
        Set<String> methodNameSet = riemannIntegrationMethodSet.keySet();
        return methodNameSet.toArray(new String[methodNameSet.size()]);
    }

    /**
     * Gets an initial number of divisions for numeric integration methods to start with.
     *
     * @return number of divisions
     */
    public static int getRiemannIntegralInitDivisions() {
        return riemannIntegralInitDivisions;
    }

    /**
     * Sets the accuracy goal for result of numeric integration and its approximation.
     *
     * @param finiteSmallReal a real value greater than 10^(-12)
     */
    public static void setRiemannIntegralAccuracy(double finiteSmallReal) {
        // Values at or below 1e-12, and NaN, are ignored, and the previous accuracy is kept.
        if (finiteSmallReal > 1.0e-12) {
            riemannIntegralAccuracy = finiteSmallReal;
        } 
    }

    /**
     * Gets the accuracy goal of numeric integration.
     *
     * @return accuracy goal
     */
    public static double getRiemannIntegralAccuracy() {
        return riemannIntegralAccuracy;
    }

    /**
     * Sets index base for arrays and matrices. Values can be zero based or one (not zero) based.
     *
     * @param isZeroBased true if the index base starts with zero
     */
    public static void setZeroIndexBase(boolean isZeroBased) {
        zeroIndexBase = isZeroBased;
    }

    /**
     * Gets the offset of the index base for arrays and matrices: 0 if indexes are zero based, 1 otherwise.
     *
     * @return zero or one
     */
    public static int getIndexBaseOffset() {
        return zeroIndexBase ? 0 : 1;
    }

    /**
     * Defines program behavior on changes of arrays, which have associated matrices.
     *
     * @param isSet set true, if that behavior is supposed to be typical
     */
    public static void setDynamicArrays(boolean isSet) {
        dynamicArrays = isSet;
        // A validation error is stored as the last message instead of being thrown to the caller.
        try {
            validateContent();
        } catch (InputParseException ipe) {
            lastMessage = ipe.toString();
        }
    }

    /**
     * Gets current status of the dynamic arrays mode.
     *
     * @return true if dynamic arrays mode is active
     */
    public static boolean dynamicArraysOn() {
        return dynamicArrays;
    }

    /**
     * Appends name of an undefined program component to internal error table.
     *
     * @param invalidName the name which needs to be added to the error table
     */
    public static void addInvalidComponentName(String invalidName) {
        // Names are kept unique and in first-seen order, which enumUndefinedComponents depends on.
        boolean nameExists = false;
        for (String line : invalidComponents) {
            if (line.equals(invalidName)) {
                nameExists = true;
                break;
            }
        }
        if (!nameExists) {
            invalidComponents.add(invalidName);
        }
    }

    /**
     * Gets history of actions, performed since the session was started, as a list of strings.
     *
     * @return action history
     */
    public static String[] getActionHistory() {
        // Returns a snapshot. Later history changes do not affect the returned array.
        LinkedList<String> history = new LinkedList<>();
        for (Statement task : actionHistory) {
            history.addLast(task.toString());
        }
        return history.toArray(new String[history.size()]);
    }    

    /**
     * Gets the value of the next available ID code for a math component.
     *
     * @return ID index
     */
    public static int getCurrentID() {
        return currID;
    }

    /**
     * Gets a copy of the entire component list.
     *
     * @return full list of the program content
     */
    public static MathUnit[] getAllComponents() {
        return componentList.toArray(new MathUnit[componentList.size()]);
    }

    /**
     * Gets the most recent message, which is typically commented out and indicates common calculation results.
     *
     * @return last message
     */
    public static String getLastMessage() {
        return lastMessage;
    }

    /**
     * Gets the input string of the statement which caused the last parse error.
     *
     * @return last input
     */
    public static String getLastInput() {
        return lastInput;
    }

    /**
     * Gets the code of the most recent error, which occurred during processing actions of a user.
     *
     * @return error code
     * @see InputParseException#getKey()
     */
    public static int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Moves cursor along the action history and gets the input statement currently in focus.
     *
     * @param direction direction of moving along the history list, 1 for backward and 2 for forward
     * @return string action in focus
     */
    public static String getInputInFocus(int direction) {
        int historyLength = actionHistory.size();
        if (historyLength == 0) {
            return EMPTY_STRING;
        }
        // Direction 1 steps back and 2 steps forward; any other value leaves the position alone.
        // Movement wraps around at both ends. With 3 entries, forward from index 2 goes to 0, and
        // back from 0 goes to 2.
        if (direction == 1) {
            currInputPosition--;
        }
        if (direction == 2) {
            currInputPosition++;
        }
        if (currInputPosition < 0) {
            currInputPosition = historyLength - 1;
        }
        if (currInputPosition >= historyLength) {
            currInputPosition = 0;
        }        
        return actionHistory.get(currInputPosition).toString();
    }

    /**
     * Determines whether the recent action of a user led to creation of a math component.
     *
     * @return true if component was created, false otherwise
     */
    public static boolean wasComponentCreated() {
        return wasComponentCreated;
    }

    /**
     * Appends a task to the action history list.
     *
     * @param task obvious meaning
     */
    public static void addActionToHistory(Statement task) {
        actionHistory.addLast(task);
        // The position is set one past the last entry, so the first backward step in
        // getInputInFocus lands on the newest action.
        currInputPosition = actionHistory.size();
    }

    /**
     * Gets a list of program components based upon specific type of component defined by user. The essential part is to identify the entity which
     * determines correspondingly to the type.
     *
     * @param componentType type of queried component(s)
     * @return sublist of a list containing program components
     */
    public static LinkedList<MathUnit> getSpecificComponentList(Class<?> componentType) {
        LinkedList<MathUnit> specificList = new LinkedList<>();
        for (MathUnit component : componentList) {
            // The match is on the exact class name, so instances of subclasses are not included.
            if (component.getClass().getName().equals(componentType.getName())) {
                specificList.add(component);
            }
        }
        return specificList;
    }

    /**
     * Clears all components and the action history, and refreshes predefined constants.
     */
    public static void clearDataBase() {
        componentList.clear();
        invalidComponents.clear();
        activeBlock = null;
        currID = 0;
        // currID is reset and the list cleared before this call, so the predefined constants get
        // the same IDs as at startup.
        createPredefinedContent();
        // currInputPosition is not reset here. getInputInFocus returns an empty string for an
        // empty history, and the next addActionToHistory sets the position again.
        actionHistory.clear();
    }

    /**
     * Gets an object representing math component item defined by its name. Searches predefined elementary functions, special functions, and
     * user-defined algebraic components.
     *
     * @param name obvious meaning
     * @return matched math component item, or null if wasn't found
     */
    public static MathUnit getComponent(String name) {
        MathUnit result = null;
        // Built-in function names take precedence over user components with the same name. A new
        // function object is created on every lookup. Only a value other than -101 is treated as a
        // match.
        int arithmEnt = MATH.getElementaryFunctionCode(name);
        if (arithmEnt != ERR.NOT_FOUND) {
            result = new ElementaryFunction(arithmEnt);
        } else {
            arithmEnt = MATH.getSpecialFunctionCode(name);
            if (arithmEnt != ERR.NOT_FOUND) {
                result = new SpecialFunction(arithmEnt);
            } else {
                for (MathUnit currComp : componentList) {
                    if (currComp.getName().equals(name)) {
                        result = currComp;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets an object representing math component item defined by its ID.
     *
     * @param id component uniqueness index
     * @return matched math component item, or null if wasn't found
     */
    public static MathUnit getComponent(int id) {
        for (MathUnit currComp : componentList) {
            if (currComp.getID() == id) {
                return currComp;
            }
        }
        return null;
    }

    /**
     * Verifies if a component objects is included in the program content list.
     *
     * @param component an object of a component type
     * @return true if the component inside the program as well as in its list representation object
     */
    public static boolean containsComponent(MathUnit component) {
        return componentList.contains(component);
    }

    /**
     * Gets a pointer associated with the most recently added to the list entry, based upon specific type of component defined by user. The
     * essential part is to identify the entity which determines correspondingly to the type.
     *
     * @param componentType type of queried component(s)
     * @return pointer to a unique entry
     */
    static MathUnit getLastSpecificComponent(Class<?> componentType) {
        // The search runs from the end, so the most recently added exact-class match wins.
        ListIterator<MathUnit> li = componentList.listIterator(componentList.size());
        while (li.hasPrevious()) {
            MathUnit entry = li.previous();
            if (entry.getClass().getName().equals(componentType.getName())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The ID is taken before the component is appended, and currID only grows until clearDataBase.
     * IDs are therefore not reused within a session. A null item is ignored and uses no ID.
     */
    private static void addNewComponent(MathUnit newItem) {
        if (newItem != null) {
            newItem.setID(currID++);
            componentList.addLast(newItem);
        }
    }

    /**
     * Removes a math component item from the program. It will not be possible to restore the component except for declaring it again.
     *
     * @param component math component item
     */
    public static void removeComponent(MathUnit component) {
        componentList.remove(component);
        // Clearing the reference stops later input from being routed to a block that is no longer
        // in the list.
        if (activeBlock != null && activeBlock == component) {
            activeBlock = null;
        }
    }

    /**
     * invalidComponents is cleared first, so after this call it holds only names found undefined
     * in the current content.
     */
    private static void validateContent() throws InputParseException {
        invalidComponents.clear();
        for (MathUnit component : componentList) {
            component.isValidated = false;
        }
        // All flags are reset before any validation starts. A component already marked by the time
        // its turn comes is skipped, so this loop validates each one at most once per call.
        for (MathUnit component : componentList) {
            if (!component.isValidated) {
                component.validateComponent();
                component.isValidated = true;
            }
        }        
    }

    private static String enumUndefinedComponents() {
        if (invalidComponents.isEmpty()) {
            return EMPTY_STRING;
        }
        StringBuilder outputMessage = new StringBuilder();
        // At most four names are listed. With five names a to e, the output is a, b, c, then "d",
        // ..., are not defined!. With exactly four, the fourth is followed by "are not defined!".
        if (invalidComponents.size() != 1) {
            outputMessage.append("Components ");
            int numOfListedComponents = 0;
            for (String name : invalidComponents) {
                outputMessage.append("\"");
                outputMessage.append(name);
                // This comparison finds the final entry because addInvalidComponentName never
                // stores a name twice.
                if (name.equals(invalidComponents.getLast())) {
                    outputMessage.append("\" are not defined!");
                    break;
                } else if (numOfListedComponents == 3) {
                    outputMessage.append("\", ..., are not defined!");
                    break;
                } else {
                    outputMessage.append("\", ");
                    numOfListedComponents++;
                }
            }
        } else {
            outputMessage.append("Component \"");
            outputMessage.append(invalidComponents.getFirst());
            outputMessage.append("\" is not defined!");
        }
        return outputMessage.toString();
    }

    /**
     * Checks current status of the calculation task.
     *
     * @return true if an application-wide calculation task is still running
     */
    public static boolean isCalculationRunning() {
        return (singleStatementTask != null && singleStatementTask.isAlive()) || (multiStatementTask != null && multiStatementTask.isAlive());
    }
    
    /**
     * Initiates processing of the input statement by starting a thread dedicated to a single task handled in this program.
     *
     * @param line obvious meaning
     * @throws InterruptedException if statement processing was interrupted or there is a thread still running and
     * another calculation is going to be started
     */
    public static void process(String line) throws InterruptedException {
        // The worker starts itself in its constructor. join makes this call block until the
        // statement is done. Errors inside the worker are stored in lastMessage and lastErrorCode,
        // not thrown here.
        if (isCalculationRunning()) {
            throw new InterruptedException("There is a calculation process still running!");
        } else {
            singleStatementTask = new SingleStatementThread(line);
            try {
                singleStatementTask.join();
            } catch (InterruptedException e) {
                // The worker goes on, so its reference stays: isCalculationRunning holds off the
                // next statement until it ends.
                throw new InterruptedException("Calculation process was interrupted!");
            }
            singleStatementTask = null;
        }
    }

    /**
     * Initiates processing of statements by starting a thread dedicated to multiple tasks defined for this program.
     *
     * @param lines statement lines
     * @throws InterruptedException if statement processing was interrupted or there is a thread still running and another calculation is going to be started
     */
    public static void process(String[] lines) throws InterruptedException {
        if (isCalculationRunning()) {
            throw new InterruptedException("There is a calculation process still running!");
        } else {
            if (lines.length == 0) {
                return;
            }
            // The flag is cleared before the worker starts. It ends true only if the last line's
            // worker was joined without interruption.
            calculationCompleted = false;
            multiStatementTask = new MultiStatementThread(lines);
            try {
                multiStatementTask.join();
            } catch (InterruptedException e) {
                throw new InterruptedException("Calculation process was interrupted!");
            }
            multiStatementTask = null;
            if (!calculationCompleted) {
                throw new InterruptedException("Calculation process was interrupted!");
            }
        }
    }

    private static void processUserInput(String line) throws IOException, IllegalAccessException, InstantiationException, ComponentNotFoundException, InputParseException {
        if (activeBlock != null) {
            StringBuilder msg = new StringBuilder();
            // The block type is read before the input is processed, because processing can leave
            // activeBlock null.
            int blockType = MathUnit.getComponentTypeKey(activeBlock);
            MathUnit component = activeBlock.processUserInput(line);
            if (component != null) {
                addNewComponent(component);
                wasComponentCreated = true;
            } else {
                wasComponentCreated = false;
            }
            // activeBlock being null after processing means the block was closed by this input.
            // The most recently added component of the matching class is then computed. Keys 8 and
            // 11 both compute an IfBlock.
            if (activeBlock == null) {
                switch (blockType) {
                    case MathUnit.FOR_LOOP:
                        computeLastBlock(ForLoop.class);
                        msg.append("block calculated!");
                        break;
                    case MathUnit.WHILE_LOOP:
                        computeLastBlock(WhileLoop.class);
                        msg.append("block calculated!");
                        break;
                    case MathUnit.IF_BLOCK:
                        computeLastBlock(IfBlock.class);
                        msg.append("block calculated!");
                        break;
                    case MathUnit.ELSE_BLOCK:
                        computeLastBlock(IfBlock.class);
                        msg.append("block calculated!");
                        break;
                    default:
                        break;
                }
            }
            validateContent();
            lastMessage = msg.toString();    
        } else {
            // The statement enters the history before parsing, so input that fails can still be
            // recalled. The error handler in SingleStatementThread also reads it back as
            // lastInput.
            Statement newTask = new Statement(null);
            DataBase.addActionToHistory(newTask);
            MathUnit component;
            try {
                component = newTask.processUserInput(line);
            } catch (InputParseException ipe) {
                int caught = ipe.getKey();
                // Codes -211 and -208 are completion signals rather than errors: -211 recomputes
                // all blocks, and -208 reports the result of a command. Every other code,
                // including -209, propagates to the caller.
                switch (caught) {
                    case CMD.UPDATE_BLOCKS:
                        recalculateBlocks();
                        lastMessage = "blocks updated.";
                        return;
                    case CMD.COMPONENT_REMOVED:
                        // After a removal, validateContent has refilled invalidComponents. A
                        // non-empty list therefore names the components the removal left
                        // undefined.
                        if (invalidComponents.isEmpty()) {
                            lastMessage = CMD.processCommandMessage(CMD.COMPONENT_REMOVED);
                        } else {
                            lastMessage = enumUndefinedComponents();
                        }
                        return;
                    default:
                        throw ipe;
                }
            }
            if (component != null) {
                addNewComponent(component);
                wasComponentCreated = true;
            } else {
                wasComponentCreated = false;
            }    
            validateContent();            
            lastMessage = composeAddNewComponentMessage(component);
        }
    }

    /**
     * The input is parsed without adding the result to the component list or the action history.
     * On failure, the reason goes to lastMessage, a parse error code goes to lastErrorCode, and
     * null is returned.
     */
    public static MathUnit parseVirtualComponent(String requested) {
        MathUnit component = null;
        lastErrorCode = 0;
        try {
            Statement virtualTask = new Statement(null);
            component = virtualTask.processUserInput(requested);
        } catch (ComponentNotFoundException cnf) {
            lastMessage = cnf.toString();
        } catch (InputParseException ipe) {
            lastMessage = ipe.toString();
            lastErrorCode = ipe.getKey();
        } catch (Exception e) {
            lastMessage = "Unknown exception occurred!";
        }
        return component;
    }

    /**
     * Only type keys 1 to 5 produce a message; any other type, or null, gives an empty string.
     */
    private static String composeAddNewComponentMessage(MathUnit addedComp) throws ComponentNotFoundException, InputParseException {        
        String msg;
        if (addedComp == null) {
            msg = EMPTY_STRING;
        } else {
            int typeKey = MathUnit.getComponentTypeKey(addedComp);
            switch (typeKey) {
                case MathUnit.VARIABLE:
                    msg = ("Variable " + addedComp.getName() + " = " + ((Variable) addedComp).computeVariable() + " created!");
                    break;
                case MathUnit.FUNCTION:
                    msg = ("Function " + addedComp.getName() + "(" + addedComp.getNumOfArguments() + " arg-s) created!");
                    break;
                case MathUnit.VECTOR:
                    msg = ("Vector \"" + addedComp.getName() + "\" with " + ((Vector) addedComp).length() + " elements created!");
                    break;
                case MathUnit.MATRIX:
                    msg = ("Matrix \"" + addedComp.getName() + "\" with " + ((Matrix) addedComp).getNumOfRows() + " rows and "
                            + ((Matrix) addedComp).getNumOfColumns() + " columns created!");
                    break;
                case MathUnit.ARRAY:
                    int dimension = ((MathArray) addedComp).getDimension();
                    msg = (dimension + "D Array \"" + addedComp.getName() + "\" created!");
                    break;
                default:
                    msg = EMPTY_STRING;
                    break;
            }
        }
        return msg;
    }

    private static void recalculateBlocks() throws ComponentNotFoundException, InputParseException {
        for (MathUnit component : componentList) {
            if (component instanceof Block) {
                ((Block) component).computeBlock();
            }
        }
    }

    /**
     * Sorts an array of strings representing commands separately from arithmetical term inputs stored in a session file.
     *
     * @param file entire session file content as an array of strings
     * @param commands destination of strings, showing sequence of actions performed before the session file was created
     * @param parameters application parameters declared in the session file
     */
    public static void sortSessionDocument(String[] file, LinkedList<String> commands, LinkedList<String> parameters) {
        // Lines starting with "//" are dropped. Lines starting with "#" go to parameters, and
        // every other line, including empty ones, goes to commands in file order.
        for (String line : file) {
            if (!line.startsWith("//")) {
                if (line.startsWith("#")) {
                    parameters.add(line);
                } else {
                    commands.add(line);
                }
            }
        }
    }

    /**
     * Converts lines read from a session file as is from BufferedReader char sequences into program-readable strings.
     *
     * @param file entire session file content as an array of strings
     */
    public static void cleanUpSessionDocument(String[] file) {
        for (int i = 0; i < file.length; i++) {
            // The array is changed in place. Stripping carriage returns makes CRLF files give the
            // same lines as LF files.
            file[i] = file[i].replace("\r", "");
        }        
    }

    static void processRemoveRequest() throws ComponentNotFoundException, InputParseException {
        LinkedList<Variable> argumentList = Input.readArguments(ARG.FORMAL_VARIABLES);
        if (Input.getToken().type != Input.END_OF_STRING) {
            throw new InputParseException(ERR.BAD_SYNTAX);
        }
        for (Variable argument : argumentList) {
            MathUnit component = getComponent(argument.getName());
            if (component == null) {
                throw new ComponentNotFoundException(MathUnit.COMPONENT, argument.getName());
            }
            removeComponent(component);
            // Content is revalidated after each removal, so later names in the same request are
            // checked against the reduced list.
            validateContent();
        }
        // This method ends only by throwing. Code -208 tells processUserInput that the command
        // finished, even when nothing was removed.
        throw new InputParseException(CMD.COMPONENT_REMOVED);
    }

    static void processRemoveByIDRequest() throws ComponentNotFoundException, InputParseException {
        LinkedList<Variable> argumentList = Input.readArguments(ARG.VARIABLES);
        if (Input.getToken().type != Input.END_OF_STRING) {
            throw new InputParseException(ERR.BAD_SYNTAX);
        }
        Input.validateArguments(argumentList, null);
        for (Variable argument : argumentList) {
            // The argument value is truncated toward zero, so 2.9 selects ID 2.
            int index = (int) argument.computeVariable();
            MathUnit component = getComponent(index);
            if (component == null) {
                throw new ComponentNotFoundException(MathUnit.COMPONENT, "id = " + Integer.toString(index));
            }
            removeComponent(component);
            validateContent();
        }
        // This method also ends only by throwing -208 as its completion signal.
        throw new InputParseException(CMD.COMPONENT_REMOVED);
    }

    static void processWriteArrayRequest() throws IOException, ComponentNotFoundException, InputParseException {
        LinkedList<Variable> argumentList = Input.readArguments(ARG.FORMAL_VARIABLES);
        if (Input.getToken().type != Input.END_OF_STRING) {
            throw new InputParseException(ERR.BAD_SYNTAX);
        }
        if (argumentList.isEmpty()) {
            throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
        }
        for (Variable argument : argumentList) {
            MathUnit component = DataBase.getComponent(argument.getName());
            if (component == null || !(component instanceof MathArray)) {
                throw new ComponentNotFoundException(MathUnit.ARRAY, argument.getName());
            }
            ((MathArray) component).writeArrayToFile();
        }
        // This method ends by throwing -209, which processUserInput does not handle. It reaches
        // SingleStatementThread and is recorded as the last message and error code.
        throw new InputParseException(CMD.ARRAY_WRITTEN);
    }

    private static void computeLastBlock(Class<?> type) throws ComponentNotFoundException, InputParseException {
        ListIterator<MathUnit> li = componentList.listIterator(componentList.size());
        while (li.hasPrevious()) {
            Object entry = li.previous();
            if (entry.getClass().getName().equals(type.getName())) {
                ((Block) entry).computeBlock();
                break;
            }
        }
    }

    /**
     * The constants are added in this order on a fresh or cleared list, so they always get IDs 0
     * to 3: π, e, g, G.
     */
    private static void createPredefinedContent() {
        Variable pi = new Variable("\u03C0");
        pi.setVariableValue(3.141592653589793);
        pi.setPredefined(true);
        pi.isValid = true;
        addNewComponent(pi);

        Variable e = new Variable("e");
        e.setVariableValue(2.718281828459045);
        e.setPredefined(true);
        e.isValid = true;
        addNewComponent(e);

        Variable g = new Variable("g");
        g.setVariableValue(9.81);
        g.setPredefined(true);
        g.isValid = true;
        addNewComponent(g);

        Variable G = new Variable("G");
        G.setVariableValue(6.67408e-11);
        G.setPredefined(true);
        G.isValid = true;
        addNewComponent(G);
    }

    /**
     * Gets correspondingly formatted number from a double value for presentation purposes.
     *
     * @param result resultant number which might need to be rounded to fit current formatting settings
     * @return string representation of number
     */
    public static String getStringResult(double result) {
        if (Double.isNaN(result)) {
            return "undefined";
        }
        // The integer part is truncated toward zero and the fraction is kept non-negative, so -2.5
        // splits into -2 and 0.5. The guard below keeps the fraction within [0, 1).
        double integerPart = Math.signum(result) * Math.floor(Math.abs(result));
        double fractionPart = Math.abs(result - integerPart);
        if (fractionPart >= 1.0) {
            fractionPart = 0.0;
        }
        double epsilon = Math.pow(10.0, -decimalAccuracy);
        // Scientific output is checked before the extra-digit rule, so when it is on, a value such
        // as 0.00003 goes scientific. With the default thresholds, 0.0005 prints as "5E-4" and
        // 12345.6 prints as "1.235E4". A nonzero integer part below the big threshold never goes
        // scientific, however small its fraction.
        if (useScientificFormat && ((integerPart == 0.0 && fractionPart < minScientificThreshold && fractionPart != 0.0) || Math.abs(integerPart) >= Math.abs(maxScientificThreshold))) {
            return resultFormatScientific.format(result);
        }
        // A fraction too small to show at the current accuracy gets extra digits, unless forced
        // rounding is on. With 4 digits, 2.00003 has a fraction of about 3e-5. The loop stops at 5
        // digits, one more is added, and the result prints as "2.00003" rather than "2". Fractions
        // at or below 1e-12 are treated as noise and left to normal rounding.
        if (fractionPart < epsilon && fractionPart > 1.0E-12 && !forcedRoundingMode) {
            int numOfDigits = decimalAccuracy;
            while (epsilon > fractionPart) {
                numOfDigits++;
                epsilon = Math.pow(10.0, -numOfDigits);                
            }
            numOfDigits++;
            // resultFormat is shared by every call, so its digit limit must be restored after the
            // temporary widening. Otherwise later results would keep the extra digits.
            resultFormat.setMaximumFractionDigits(numOfDigits);
            String output = resultFormat.format(result);
            resultFormat.setMaximumFractionDigits(decimalAccuracy);
            return output;
        }
        if (decimalAccuracy != 0) {
            // The US instance groups thousands, and the custom symbols make the separator a space,
            // so 12345.6 prints as "12 345.6".
            return resultFormat.format(result);
        } else {
            // Math.round rounds halves up, so 2.5 prints as "3". Passing it to the formatter with
            // zero fraction digits would use HALF_EVEN and give "2".
            return resultFormat.format(Math.round(result));
        }
    }

    /**
     * Converts data stored in an array of strings into one string broken by the standard end-of-line symbol.
     *
     * @param session entire session content in string array format, which underwent cleanUpSessionDocument()
     * @see cleanUpSessionDocument()
     * @return output text
     */
    public static String compressSession(String[] session) {
        if (session == null || session.length == 0) {
            return EMPTY_STRING;
        }
        StringBuilder text = new StringBuilder();
        // Every line gets a separator, including the last, so {"a", "b"} becomes "a\nb\n".
        for (String line : session) {
            text.append(line);
            text.append(lineSeparator);
        }
        return text.toString();
    }

    /**
     * Gets a complete set of graphic primitives from math components included in application's current project.
     *
     * @return a list of GraphicUnit objects ready to be translated to image
     */
    public static LinkedList<GraphicUnit> getGraphicPrimitives() {
        LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<>();
        for (MathUnit component : componentList) {
            graphicPrimitives.addAll(component.getComponentPrimitives());
        }
        return graphicPrimitives;
    }

    private static class SingleStatementThread extends Thread {

        private String line;

        SingleStatementThread(String input) {
            this.line = input;
            this.start();
        }

        @Override
        public void run() {
            // lastInput, lastErrorCode and wasComponentCreated are reset per statement, so they
            // describe only the most recent one.
            lastInput = EMPTY_STRING;
            lastErrorCode = 0;
            wasComponentCreated = false;
            try {
                processUserInput(this.line);
            } catch (IOException e) {
                lastMessage = ("ERROR: IOException!");
            } catch (IllegalAccessException e) {
                lastMessage = ("ERROR: IllegalAccessException!");
            } catch (InstantiationException e) {
                lastMessage = ("ERROR: InstantiationException");
            } catch (ComponentNotFoundException cnf) {
                lastMessage = (cnf.toString());
            } catch (InputParseException ipe) {
                lastMessage = (ipe.toString());
                lastErrorCode = ipe.getKey();
                if (!actionHistory.isEmpty()) {
                    lastInput = actionHistory.getLast().toString();
                }
            } catch (Exception e) {
                lastMessage = "Unknown exception occurred!";
            }
        }
    }
    
    private static class MultiStatementThread extends Thread {

        private String[] lines;

        MultiStatementThread(String[] inputLines) {
            this.lines = inputLines;
            this.start();
        }

        @Override
        public void run() {
            // Lines run one after another, each in its own thread that is joined before the next
            // begins. A line that fails only records its error, and the remaining lines still run.
            for (String line : lines) {
                SingleStatementThread singleTask = new SingleStatementThread(line);
                try {
                    singleTask.join();
                } catch (InterruptedException e) {
                    calculationCompleted = false;
                    return;
                }
                calculationCompleted = true;
            }
        }
    }    
    
}
