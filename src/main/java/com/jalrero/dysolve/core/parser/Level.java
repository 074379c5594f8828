package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.components.Array;
import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;

import java.util.LinkedList;

/**
 * Encapsulates the syntax and semantics of "level" of a math equation.
 * <p>A "level" consists of a series of terms.
 */
class Level {
    //the content of this level is attached to this factor
    protected Factor parentFactor;
    //the whole equation Tree, containing the level
    protected Tree parentTree;
    //the structure of the level
    Term baseTerm;
    //the factor new links in the expression chain are attached to
    private Factor currFactor;

    /**
     * Initializes "level" and Equation object references
     * @param base The parent Equation object
     * @param parentFactor The parent factor (this level should be attached to whatever)
     */
    Level(Tree base, Factor parentFactor) {
        // The parent factor may be null; no line in this class reads it.
        parentTree = base;
        this.parentFactor = parentFactor;
    }

    /**
     * Sets the generic content for the Level object
     * (named by a {@link MathUnit} component)
     * @param component The math content
     * @param argumentList The list of argument values
     * (used only if {@code component} is an {@link Array})
     */
    void setSpecificContent(MathUnit component, LinkedList<Variable> argumentList) {
        // Any earlier structure is replaced by a fresh single-term level. Only its base factor
        // receives the component.
        baseTerm = new Term(parentTree, this);
        Factor targetFactor = baseTerm.baseFactor;
        targetFactor.dataBox.setComponent(component);
        // The argument list is attached only for an Array and ignored for any other MathUnit.
        if (component instanceof Array) {
            targetFactor.dataBox.setArguments(argumentList);
        }
    }

    /**
     * @return True if the base term of the level is simple
     */
    boolean isSimple() {
        return baseTerm.isSimple();
    }

    /**
     * Very self-explanatory
     * @return Base factor of the first term of this level
     */
    Factor getBaseFactor() {
        return baseTerm.baseFactor;
    }

    /**
     * Builds a single {@link Level} object from current input statement
     * according to its syntax.
     * @throws InputParseException if some error occurs during parsing
     */
    void parseLevel() throws InputParseException {
        // If the line is already used up, no link is created and baseTerm stays null.
        while (Input.Position < Input.Line.length()) {
            int message = createLink();
            switch (message) {
                case LINK_CREATED:
                    // Token 9 leaves currFactor unchanged, so the operand is placed through
                    // getTopPowerFactor rather than on currFactor itself.
                    currFactor.getTopPowerFactor().createOperand();
                    break;
                default:
                    // Any token this level cannot link ends the level, and its code is carried in
                    // the exception.
                    throw new InputParseException(message);
            }
        }
    }

    /**
     * Creates new element in hierarchy of level content according to integer input token received from {@link Input}.
     * @return LINK_CREATED on success, otherwise the type of the token that cannot be handled here
     * or -102 for an unknown token
     */
    private int createLink() {
        int code;
        code = LINK_CREATED;
        // The first call consumes no token, so a level's first operand needs no leading operator.
        if (baseTerm == null) {
            baseTerm = new Term(parentTree, this);
            currFactor = baseTerm.baseFactor;
        } else {
            // Every later call consumes exactly one token.
            Token token = Input.getToken();
            switch (token.type) {
                case Input.PLUS:
                    // A new term starts from the current factor's own term, so the term chain
                    // stays flat however deep currFactor sits in factors.
                    currFactor = currFactor.parentTerm.createNextTerm(false);
                    break;
                case Input.MINUS:
                    currFactor = currFactor.parentTerm.createNextTerm(true);
                    break;
                case Input.MULTI:
                    currFactor = currFactor.createNextFactor(false);
                    break;
                case Input.DIVIDE:
                    currFactor = currFactor.createNextFactor(true);
                    break;
                // These codes are handed back unchanged so that parseLevel stops on them.
                case Input.CLOSE_PARENTHESIS:
                    code = Input.CLOSE_PARENTHESIS;
                    break;
                case Input.POWER:
                    currFactor.createNextPower(parentTree);
                    break;
                case Input.COMMA:
                    code = Input.COMMA;
                    break;
                case Input.CLOSE_BRACKET:
                    code = Input.CLOSE_BRACKET;
                    break;
                case Input.COLON:
                    code = Input.COLON;
                    break;
                case Input.SEMICOLON:
                    code = Input.SEMICOLON;
                    break;
                case Input.GREATER:
                    code = Input.GREATER;
                    break;
                case Input.GREATER_OR_EQUAL:
                    code = Input.GREATER_OR_EQUAL;
                    break;
                case Input.LESS:
                    code = Input.LESS;
                    break;
                case Input.LESS_OR_EQUAL:
                    code = Input.LESS_OR_EQUAL;
                    break;
                case Input.IS_EQUAL:
                    code = Input.IS_EQUAL;
                    break;
                case Input.NOT_EQUAL:
                    code = Input.NOT_EQUAL;
                    break;
                case Input.AND:
                    code = Input.AND;
                    break;
                case Input.OR:
                    code = Input.OR;
                    break;
                case Input.COMMENT_STATEMENT:
                    code = Input.COMMENT_STATEMENT;
                    break;
                case Input.CLOSE_FIGURE_BRACKET:
                    code = Input.CLOSE_FIGURE_BRACKET;
                    break;
                case Input.IF_STATEMENT:
                    code = Input.IF_STATEMENT;
                    break;
                default:
                    // Any token not listed here gives -102.
                    code = ERR.BAD_SYNTAX;
            }
        }

        return code;
    }

    /**
     * Breaks the level into a one-dimensional list of factor data ({@link Tree#Factors})
     * and registers the operations linking them through {@link Tree#addAction}.
     */
    void decompose() {
        Factor currFactor;
        Term currTerm = baseTerm;
        while (true) {
            currFactor = currTerm.baseFactor;
            while (true) {
                // The size is taken before the append, so it is this factor's index in Factors.
                int currFactorIndex = parentTree.Factors.size();
                parentTree.Factors.addLast(currFactor.dataBox);
                if (currFactor.nextLevel != null) {
                    // The nested level is decomposed first so its base dataBox is already in
                    // Factors when indexOf looks for it.
                    currFactor.nextLevel.decompose();
                    // indexOf returns the first equal entry, so each dataBox must be distinct for
                    // the index to be right.
                    int index1 = parentTree.Factors.indexOf(
                            currFactor.nextLevel.getBaseFactor().dataBox);
                    parentTree.addAction(currFactorIndex, Tree.ADD, index1);
                }
                if (currFactor.nextPower != null) {
                    currFactor.nextPower.decompose();
                    int index1 = parentTree.Factors.indexOf(currFactor.nextPower.baseFactor.dataBox);
                    parentTree.addAction(currFactorIndex, Tree.RAISE_TO_A_POWER, index1);
                }
                if (currFactor.isNegative) {
                    // Negation names only this factor, with -1 as the second index.
                    parentTree.addAction(currFactorIndex, Tree.INVERSE_SIGN, -1);
                }
                // A factor after the first is folded into its term's base factor. By then its own
                // nested-level, power and sign actions are already registered.
                if (!currFactor.isFirstFactor()) {
                    int index1 = parentTree.Factors.indexOf(currTerm.baseFactor.dataBox);
                    int action;
                    if (currFactor.isDenominator) {
                        action = Tree.DIVIDE;
                    } else
                        action = Tree.MULTIPLY;
                    parentTree.addAction(index1, action, currFactorIndex);
                }
                if (currFactor.nextFactor != null)
                    currFactor = currFactor.nextFactor;
                else
                    break;
            }
            // A term after the first is folded into the level's base factor, so the level's value
            // ends up in the cell that callers find through getBaseFactor.
            if (!currTerm.isFirstTerm()) {
                int index1 = parentTree.Factors.indexOf(baseTerm.baseFactor.dataBox);
                int index2 = parentTree.Factors.indexOf(currTerm.baseFactor.dataBox);
                int action;
                if (currTerm.isNegative)
                    action = Tree.SUBTRACT;
                else
                    action = Tree.ADD;
                parentTree.addAction(index1, action, index2);
            }
            if (currTerm.nextTerm != null)
                currTerm = currTerm.nextTerm;
            else
                break;
        }
    }

    /**
     * Adds or subtracts the terms' generic values from left to right.
     */
    public ArrayData computeGenericValue() throws ComponentNotFoundException, InputParseException {
        ArrayData generic;
        if (baseTerm.nextTerm == null) {
            generic = baseTerm.computeGenericValue();
        } else {
            //  get the generic value of the first term
            generic = baseTerm.computeGenericValue();
            //  add other terms' values one by one, negated where the term is negative
            Term currTerm = baseTerm.nextTerm;
            while (currTerm != null) {
                ArrayData genericDelta = currTerm.computeGenericValue();
                if (currTerm.isNegative)
                    genericDelta = ArrayData.scaleData(-1.0, genericDelta);
                generic = ArrayData.computeGenericSum(generic, genericDelta);
                currTerm = currTerm.nextTerm;
            }
            // Only a summed result is cloned. A single term's value is returned as the term
            // produced it.
            generic = generic.cloneData();
        }
        return generic;
    }

    /**
     * Goes through all level fields, sequentially calls their Validate methods.
     * Initiates validation of all expressions and sub-expressions.
     * @param clientComponent The MathUnit object we are working with
     * @param setValidByDefault If true, newly created variable will be valid by default
     * @return True if the whole level is valid
     * @throws InputParseException If another error occurs
     */
    boolean validateLevel(MathUnit clientComponent, boolean setValidByDefault) throws InputParseException {
        boolean isValidLevel = true;
        Term currTerm = baseTerm;
        while (true) {
            Factor currFactor = currTerm.baseFactor;
            while (true) {
                // The non-short-circuit &= validates every factor even after one has failed.
                isValidLevel &= currFactor.validateFactor(clientComponent, setValidByDefault);
                if (currFactor.nextFactor != null)
                    currFactor = currFactor.nextFactor;
                else
                    break;
            }
            if (currTerm.nextTerm != null)
                currTerm = currTerm.nextTerm;
            else
                break;
        }
        return isValidLevel;
    }

    /**
     * dim 1 gives the width, dim 2 the full height and dim 3 the largest dim 3 extent among the
     * terms. Any other dim gives 0.
     */
    public float getSize(int font, int dim) {
        float WIDTH = DataBase.getFontMetrics(1, font);
        float Y1 = 0;
        float Y2 = 0;
        float size = 0;
        Term currTerm = baseTerm;
        while (currTerm != null) {
            switch (dim) {
                case 1:
                    size += currTerm.getSize(font, 1);
                    // The gap of three character widths goes only between terms. Widths 10 and 12
                    // with WIDTH 4 give 10 + 12 + 12 = 34.
                    if (currTerm.nextTerm != null)
                        size += 3 * WIDTH;
                    break;
                case 2:
                    float Yc2 = currTerm.getSize(font, 3);
                    float Y0c = currTerm.getSize(font, 2);
                    Y1 = Math.max(Y1, Yc2);
                    // The height is the largest upper part plus the largest lower part, not the
                    // tallest term. Terms (dim 2 = 10, dim 3 = 6) and (8, 2) give 6 + max(4, 6) =
                    // 12.
                    Y2 = Math.max(Y2, Y0c - Yc2);
                    break;
                case 3:
                    Y1 = Math.max(Y1, currTerm.getSize(font, 3));
                    break;
            }
            currTerm = currTerm.nextTerm;
        }
        switch (dim) {
            case 1:
                break;
            case 2:
                size = Y1 + Y2;
                break;
            case 3:
                size = Y1;
                break;
            default:
                size = 0;
        }
        return size;
    }

    LinkedList<GraphicUnit> getLevelPrimitives(int font, float X0, float Yn) {
        float WIDTH = DataBase.getFontMetrics(1, font);
        float HEIGHT = DataBase.getFontMetrics(2, font);
        LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<>();
        // X advances by the same amounts as getSize with dim 1, so the drawing matches the
        // measured width.
        float X = X0;
        Term currTerm = baseTerm;
        while (currTerm != null) {
            graphicPrimitives.addAll(currTerm.getTermPrimitives(font, X, Yn));
            X += currTerm.getSize(font, 1);
            currTerm = currTerm.nextTerm;
            // The sign drawn before a term comes from that term, so it is read after moving to the
            // next term.
            if (currTerm != null) {
                String sign;
                if (currTerm.isNegative)
                    sign = " - ";
                else
                    sign = " + ";
                graphicPrimitives.add(new GraphicUnit(sign, font, X, HEIGHT / 2 + (Yn - 1), 101));
                // This matches the 3 * WIDTH gap that getSize adds between terms.
                X += 3 * WIDTH;
            }
        }
        return graphicPrimitives;
    }

    // result of createLink when a new link has been added
    private static final int LINK_CREATED = -1;
}
