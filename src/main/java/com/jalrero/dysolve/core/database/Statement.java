/*
 * Parses one line of user input into a component or a control action, tracking the block being
 * edited through DataBase.activeBlock. processUserInput sorts the line into a comment, quoted
 * text, an assignment or a bare line. A bare line is first tried in processSystemCommand as a
 * command or block keyword; if that signals it is no command, the line is parsed as a single
 * scalar expression. Built components are returned, while commands such as quit, update or remove,
 * and many errors, leave as InputParseException keys.
 */
package com.jalrero.dysolve.core.database;

import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.Block;
import com.jalrero.dysolve.core.components.CMD;
import com.jalrero.dysolve.core.components.ElseBlock;
import com.jalrero.dysolve.core.components.Expression;
import com.jalrero.dysolve.core.components.ForLoop;
import com.jalrero.dysolve.core.components.IfBlock;
import com.jalrero.dysolve.core.components.MathArray;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Plot2D;
import com.jalrero.dysolve.core.components.TextLine;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.components.WhileLoop;
import com.jalrero.dysolve.core.components.ode.OdeBlock;
import com.jalrero.dysolve.core.components.ode.OdeSolveR;
import com.jalrero.dysolve.core.parser.ARG;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Input;
import com.jalrero.dysolve.core.parser.Token;
import com.jalrero.dysolve.core.parser.Tree;

import java.io.IOException;
import java.util.LinkedList;

public class Statement {

    /**
     * Enclosing block, or null at top level; array index checks and Action.getClientComponent read
     * it, and it forbids update inside a block.
     */
    public Block parentBlock;
    private Action directive;
    private LeftValue lValue;
    private Tree rValue;

    /**
     * Each statement owns its own Action, LeftValue and right-side Tree, so parsing one line never
     * changes another statement's state.
     */
    public Statement(Block block) {
        parentBlock = block;
        directive = new Action(this);
        lValue = new LeftValue(this);
        rValue = new Tree();
    }

    public int getActionCode() {
        return directive.getAction();
    }

    public MathUnit getTarget() {
        return directive.targetComponent;
    }

    /**
     * Null is ignored so an existing target is kept.
     */
    public void setTargetComponent(MathUnit component) {
        if (component != null) {
            directive.targetComponent = component;
        }
    }

    public MathUnit getLeftValue() {
        return lValue.getComponent();
    }

    public Tree getRightValue() {
        return rValue;
    }

    /**
     * A null tree leaves the current right side in place.
     */
    public void replaceRightValue(Tree tree) {
        if (tree != null) {
            rValue = tree;
        }
    }

    @Override
    public String toString() {
        // Every path that records input lines stores three entries, so this gives the first entry,
        // or an empty string when nothing was recorded.
        String[] strings = directive.getInputLines();
        return ((strings != null) && (strings.length == 3)) ? strings[0] : "";
    }

    public MathUnit processUserInput(String line) throws IOException, IllegalAccessException, InstantiationException, ComponentNotFoundException, InputParseException {
        MathUnit resultComp;
        if (line == null) {
            throw new InputParseException("null pointer line occurred!");
        }
        // deliver the pointer to Input class
        Input.Line = line;
        // Input reads from shared static fields, so the line and position are reset before any
        // check.
        Input.Position = 0;

        if (line.isEmpty()) {
            throw new InputParseException(ERR.EMPTY_STRING);
        }

        // first - check whether this statement is a comment
        if ((line.length() > 1) && line.startsWith("//")) {
            // Comments produce no component; they leave as a CMD.COMMENT key for the caller to
            // skip.
            throw new InputParseException(CMD.COMMENT);
        }

        // The length test keeps a lone quote or an empty pair out: "hi" (4 characters) becomes a
        // TextLine holding hi, while "" (2 characters) goes on to the split.
        if ((line.length() > 2) && line.startsWith("\"") && line.endsWith("\"")) {
            directive.setInputLine(new String[]{line, "", ""});
            resultComp = new TextLine(line.substring(1, line.length() - 1));
        } else {
            //then it is definitely the moment to identify if there is any assignment operator
            String[] subLines = Input.splitStringByToken(Input.EQUAL_SIGN);
            // Two parts mean an assignment and one part a bare line; anything else is rejected.
            switch (subLines.length) {
                case 2:
                    directive.setInputLine(new String[]{line, subLines[0], subLines[1]});
                    try {
                        // The right side is parsed before the left; a stray closing parenthesis is
                        // reported as a missing opening one.
                        rValue.parse(subLines[1], true);
                    } catch (InputParseException ipe) {
                        if (ipe.getKey() == Input.CLOSE_PARENTHESIS) {
                            throw new InputParseException(ERR.MISSING_OPENING_PARENTHESIS);
                        }
                        throw ipe;
                    }
                    // The left value resets Input itself, so it can be read after the right side
                    // has used the shared parser state.
                    lValue.processUserInput(subLines[0]);
                    // the program must know the string from which assignment statement was created
                    resultComp = lValue.setValue(directive, rValue);
                    break;
                case 1:
                    //array definitions and other main commands belong here
                    directive.setInputLine(new String[]{subLines[0], "", ""});
                    try {
                        resultComp = processSystemCommand(subLines[0]);
                    } catch (InputParseException ipe) {
                        // These keys are real commands, or errors from a recognised command, and
                        // go straight to the caller; any other key, such as -1 for a word that is
                        // no command, falls through to expression parsing.
                        if (ipe.getKey() == CMD.QUIT) {
                            throw ipe;
                        }
                        if (ipe.getKey() == CMD.COMPONENT_REMOVED) {
                            throw ipe;
                        }
                        if (ipe.getKey() == CMD.UPDATE_BLOCKS) {
                            throw ipe;
                        }
                        if (ipe.getKey() == CMD.ARRAY_WRITTEN) {
                            throw ipe;
                        }
                        if (ipe.getKey() == ERR.ODE_NOT_FULLY_DEFINED) {
                            throw ipe;
                        }
                        if (ipe.getKey() == ERR.INVALID_PLOT_INPUT_DATA) {
                            throw ipe;
                        }
                        if (ipe.getKey() == ERR.INVALID_PLOT_OUTPUT_DATA) {
                            throw ipe;
                        }
                        if (ipe.getKey() == ERR.PLOT_ADD_TO_NOTHING) {
                            throw ipe;
                        }
                        //now we should be sure that this is not a command and
                        //this must either be a single expression or a syntax error
                        // just provide the right value with input
                        try {
                            rValue.parse(subLines[0], false);
                        } catch (InputParseException ipe1) {
                            if (ipe1.getKey() == Input.CLOSE_PARENTHESIS) {
                                throw new InputParseException(ERR.MISSING_OPENING_PARENTHESIS);
                            }
                            throw ipe1;
                        }
                        // The expression is validated without a block; a valid result must have
                        // dimension 0, so a vector or matrix result is rejected, while an invalid
                        // tree still becomes an Expression.
                        rValue.validate(null);
                        if (rValue.isValid && (rValue.computeGenericValue().getDimension() != 0)) {
                            throw new InputParseException("result is not a scalar!");
                        }
                        directive.setAction(Action.CREATE_SINGLE_EXPRESSION);
                        resultComp = new Expression(rValue);
                    }
                    break;
                default:
                    throw new InputParseException("can't process such statement");
            }
        }
        return resultComp;
    }

    /* We assume here that at the position of executing this function user input
     * begins with an alphabetic symbol
     */
    private MathUnit processSystemCommand(String arg) throws IOException,
            IllegalAccessException, InstantiationException,
            ComponentNotFoundException, InputParseException {
        // Stays null for break, continue, end and for commands that build nothing, such as modify
        // or remove.
        MathUnit resultComp = null;
        if ((arg == null) || arg.isEmpty()) {
            throw new InputParseException(ERR.EMPTY_STRING);
        }
        Input.Line = arg;
        Input.Position = 0;

        // The first token picks the command; later tokens are read from the same Input position.
        Token blackBox = Input.getToken();

        switch (blackBox.type) {
            case Input.TEXT:
                //Here are commands given as a single identifier
                if (!blackBox.isLast) {
                    throw new InputParseException(ERR.BAD_SYNTAX);
                }
                // Quit and update are reported as exception keys rather than results, and the
                // caller rethrows them.
                if (blackBox.token.equals("quit") || blackBox.token.equals("exit")) {
                    throw new InputParseException(CMD.QUIT);
                } else if (blackBox.token.equals("update")) {
                    if (parentBlock != null) {
                        throw new InputParseException("\"update\" can't be called while editing block.");
                    } else {
                        throw new InputParseException(CMD.UPDATE_BLOCKS);
                    }
                } else {
                    // -1 tells processUserInput that this word is no command, so the line is
                    // parsed again as an expression.
                    Input.Position = 0;
                    throw new InputParseException(-1);
                }
            case Input.FUNCTION_NAME:
                    //Here are commands which are processed in a specific way. 
                    if (blackBox.token.equals("ode")) {
                        // ODE blocks open only at top level; an existing component with the
                        // block's name is removed so the new block replaces it, and the block
                        // becomes active.
                        if (DataBase.activeBlock != null) {
                            throw new InputParseException("Can't define \"ODE\" block inside another block.");
                        }
                        OdeBlock newBlock = new OdeBlock(this);
                        newBlock.verifyBlockControlData();
                        //check the names.. are they already used for components or not
                        MathUnit mu = DataBase.getComponent(newBlock.getName());
                        if (mu != null) {
                            DataBase.removeComponent(mu);
                        }
                        directive.setAction(Action.ODE_STATEMENT);
                        directive.targetComponent = newBlock;
                        DataBase.activeBlock = newBlock;
                        resultComp = newBlock;
                    } else if (blackBox.token.equals("modify")) {
                        // modify takes exactly one name; if it names an OdeBlock that block
                        // becomes active again, otherwise nothing changes.
                        LinkedList<Variable> arguments = Input.readArguments(ARG.FORMAL_VARIABLES);
                        if (Input.getToken().type != Input.END_OF_STRING) {
                            throw new InputParseException(ERR.BAD_SYNTAX);
                        }
                        if (arguments.size() != 1) {
                            throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
                        }
                        MathUnit component = DataBase.getComponent(arguments.get(0).getName());
                        if (component instanceof OdeBlock) {
                            DataBase.activeBlock = (Block) component;
                        }
                    } else if (blackBox.token.equals("setOdeMethod")) {
                        // These requests are handed to the ODE solver or DataBase; no component is
                        // returned here.
                        OdeSolveR.processChangeMethodRequest();
                    } else if (blackBox.token.equals("remove")) {
                        DataBase.processRemoveRequest();
                    } else if (blackBox.token.equals("removeByID")) {
                        DataBase.processRemoveByIDRequest();
                    } else if (blackBox.token.equals("write")) {
                        DataBase.processWriteArrayRequest();
                    } else if (blackBox.token.equals("plot")) {
                        LinkedList<Variable> arguments = Input.readArguments(ARG.VARIABLES);
                        if (Input.getToken().type != Input.END_OF_STRING) {
                            throw new InputParseException(ERR.BAD_SYNTAX);
                        }
                        // A new plot is built from the arguments and returned.
                        Plot2D newPlot = new Plot2D();
                        newPlot.processInputData(arguments);
                        directive.setAction(Action.CREATE_2D_PLOT);
                        resultComp = newPlot;
                    } else if (blackBox.token.equals("plotAdd")) {
                        LinkedList<Variable> arguments = Input.readArguments(ARG.VARIABLES);
                        if (Input.getToken().type != Input.END_OF_STRING) {
                            throw new InputParseException(ERR.BAD_SYNTAX);
                        }
                        // plotAdd adds the arguments to the last Plot2D in the database and fails
                        // with PLOT_ADD_TO_NOTHING when there is none; it returns no new
                        // component.
                        Plot2D plot2D = (Plot2D) DataBase.getLastSpecificComponent(Plot2D.class);
                        if (plot2D == null) {
                            throw new InputParseException(ERR.PLOT_ADD_TO_NOTHING);
                        }
                        plot2D.processInputData(arguments);
                        directive.setAction(Action.CREATE_2D_PLOT);
                    } else {
                        // An unknown function-style word also gives -1 and is tried as an
                        // expression.
                        throw new InputParseException(-1);
                    }
            break;
            case Input.IF_STATEMENT:
                // Each block keyword builds its block from this statement, checks its control
                // data, records the block as the target and makes it DataBase.activeBlock.
                IfBlock ifBlock = new IfBlock(this);
                resultComp = ifBlock;
                ifBlock.verifyBlockControlData();
                directive.setAction(Action.IF_STATEMENT);
                directive.targetComponent = ifBlock;
                DataBase.activeBlock = ifBlock;
                break;
            case Input.FOR_STATEMENT:
                ForLoop forLoop = new ForLoop(this);
                forLoop.verifyBlockControlData();
                directive.setAction(Action.FOR_STATEMENT);
                directive.targetComponent = forLoop;
                DataBase.activeBlock = forLoop;
                resultComp = forLoop;
                break;
            case Input.WHILE_STATEMENT:
                WhileLoop whileLoop = new WhileLoop(this);
                whileLoop.verifyBlockControlData();
                directive.setAction(Action.WHILE_STATEMENT);
                directive.targetComponent = whileLoop;
                DataBase.activeBlock = whileLoop;
                resultComp = whileLoop;
                break;
            case Input.BREAK_STATEMENT:
                // break, continue and end only record the action code, and each needs a block to
                // be open.
                if (DataBase.activeBlock == null) {
                    throw new InputParseException("There is no active block yet.");
                }
                directive.setAction(Action.BREAK_STATEMENT);
                break;
            case Input.CONTINUE_STATEMENT:
                if (DataBase.activeBlock == null) {
                    throw new InputParseException("There is no active block yet.");
                }
                directive.setAction(Action.CONTINUE_STATEMENT);
                break;
            case Input.END_STATEMENT:
                if (DataBase.activeBlock == null) {
                    throw new InputParseException("There is no active block yet.");
                }
                directive.setAction(Action.END_STATEMENT);
                break;
            case Input.ELSE_STATEMENT:
                // else is accepted only while an IfBlock is active; the new ElseBlock then takes
                // its place as the active block.
                if ((DataBase.activeBlock == null) || !(DataBase.activeBlock instanceof IfBlock)) {
                    throw new InputParseException("There is no active IF block yet.");
                }
                ElseBlock elseBlock = new ElseBlock(this);
                directive.setAction(Action.ELSE_STATEMENT);
                directive.targetComponent = elseBlock;
                DataBase.activeBlock = elseBlock;
                resultComp = elseBlock;
                break;
            case Input.NEW:
                blackBox = Input.getToken();
                // new must be followed by an array name with its indexes and nothing else.
                if (blackBox.type != Input.ARRAY_NAME) {
                    throw new InputParseException("Array definition expected after \"new\" operator");
                }
                String arrayName = blackBox.token;
                LinkedList<Variable> arguments = Input.readArguments(ARG.INDEXES);
                Input.validateArguments(arguments, null);
                if (Input.getToken().type != Input.END_OF_STRING) {
                    throw new InputParseException(ERR.BAD_SYNTAX);
                }
                // The array starts from empty data shaped by the indexes and is returned directly
                // from createNewArray.
                MathArray mathArray = new MathArray(arrayName, ArrayData.createEmptyArray(arguments));
                directive.setAction(Action.CREATE_ARRAY);
                return mathArray.createNewArray(directive, null);
            default:
                // Any other first token is no command, so the position is reset and -1 sends the
                // line to expression parsing.
                Input.Position = 0;
                throw new InputParseException(-1);
        }
        return resultComp;
    }
}
