/*
 * Parses a boolean expression over math operands into nested OR, AND, EQ and GR chains, then sizes
 * it, draws it and turns it into cell actions on a shared Tree. parseLogic reads an operand or a
 * bracketed group, takes the key of the token that ended it as the next operator, and lets
 * createLink append a node at the level that operator binds to and move targetLogic to the new
 * leaf. validateLevel, getSize, getLevelPrimitives and decomposeLogic walk the same nesting after
 * parsing and need BaseOR to be built first. Each operator is stored in the type of the node to
 * its left.
 */
package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;

import java.util.LinkedList;

/**
 * One logic level: a chain of OR nodes, each holding chains of AND, EQ and GR nodes. Each GR leaf
 * holds either a Tree operand or a nested level. IsNegated marks a nested level that was
 * preceded by token type 24. Drawing it adds a "!" and one symbol width.
 */
public class Logic_LEVEL {
    /**
     * Head of the OR chain. It stays null until the first createLink, which is how parseLogic
     * tells the first operand from later ones.
     */
    protected Logic_OR BaseOR;
    /**
     * GR leaf that receives the next operand or nested level; createLink moves it to each newly
     * appended leaf.
     */
    private Logic_GR targetLogic;
    /**
     * Shared by every node and nested level of this expression; decomposition appends cells,
     * boolean flags and actions to it.
     */
    protected Tree ParentTree;
    protected boolean IsNegated;

    public Logic_LEVEL(Tree base, boolean negate) {
        ParentTree = base;
        IsNegated = negate;
    }

    /**
     * True only when each of the four chains has a single node and that one leaf holds an operand
     * Tree rather than a nested level, as for the inside of "(a+b)".
     */
    public boolean isMathExpression() {
        return (BaseOR.NextLogic == null) && (BaseOR.Operand.NextLogic == null) &&
                (BaseOR.Operand.Operand.NextLogic == null) &&
                (BaseOR.Operand.Operand.Operand.NextLogic == null) &&
                (((Logic_GR) BaseOR.Operand.Operand.Operand).Operand != null);
    }

    public void parseLogic() throws InputParseException {
        // Key of the token that ended the previous operand. It is 0 before the first operand, when
        // BaseOR is null and the switch is skipped.
        int message = 0;
        // Only a placeholder: createLink ignores the level while BaseOR is null.
        Class<?> level = this.getClass();
        do {
            // Pick the logic level that the operator ending the previous operand belongs to
            if (BaseOR != null) {
                switch (message) {
                    // A finished operand at the end of the input completes this level.
                    case Input.END_OF_STRING:
                        return;
                    // A closing bracket ends a nested level: the exception carries the key to the
                    // enclosing parseLogic, which catches it after its nested call.
                    case Input.CLOSE_PARENTHESIS:
                        throw new InputParseException(Input.CLOSE_PARENTHESIS);
                    // Comparisons bind tightest, then equality, then AND, then OR. For "a | b &
                    // c", the AND climbs only to the AND node inside the second OR, so b and c
                    // group together.
                    case Input.GREATER:
                        level = Logic_GR.class;
                        break;
                    case Input.GREATER_OR_EQUAL:
                        level = Logic_GR.class;
                        break;
                    case Input.LESS:
                        level = Logic_GR.class;
                        break;
                    case Input.LESS_OR_EQUAL:
                        level = Logic_GR.class;
                        break;
                    case Input.IS_EQUAL:
                        level = Logic_EQ.class;
                        break;
                    case Input.NOT_EQUAL:
                        level = Logic_EQ.class;
                        break;
                    case Input.AND:
                        level = Logic_AND.class;
                        break;
                    case Input.OR:
                        level = Logic_OR.class;
                        break;
                    // Any other key that ended the operand is reported as bad syntax.
                    default:
                        throw new InputParseException(ERR.BAD_SYNTAX);
                }
            }
            // Builds the first chain or appends the node for this operator, and points targetLogic
            // at the new leaf.
            createLink(level, message);
            boolean negate = false;
            // A leading NOT is taken as a flag; the check below allows it only in front of a
            // logical group in brackets.
            if (Input.getToken().type == Input.NOT) negate = true;
            else Input.resetLastToken();
            if (Input.getToken().type == Input.OPEN_PARENTHESIS) {
                // The bracket is one character, so pos points at it: a reparse takes it in.
                int pos = Input.Position - 1;
                // The nested level shares ParentTree and carries the negation flag, so drawing can
                // add the "!".
                targetLogic.NextLevel = new Logic_LEVEL(ParentTree, negate);
                try {
                    targetLogic.NextLevel.parseLogic();
                    // parseLogic returns normally only at the end of the input, so reaching this
                    // throw means the group was never closed.
                    throw new InputParseException(ERR.MISSING_CLOSING_PARENTHESIS);
                } catch (InputParseException ipe) {
                    // Any other error inside the group is also reported as a missing closing
                    // parenthesis.
                    if (ipe.getKey() != Input.CLOSE_PARENTHESIS) throw new InputParseException(ERR.MISSING_CLOSING_PARENTHESIS);
                    // A real logical group stays as the leaf's nested level. The token after ")"
                    // is read as the next operator, and the operand parse below is skipped.
                    if (!targetLogic.NextLevel.isMathExpression()) {
                        message = Input.getToken().type;
                        continue;
                    }
                    // Parenthesized part is a plain math expression: reparse it as an operand
                    Input.Position = pos;
                    // Dropping the nested level and rewinding to the "(" lets the operand parse
                    // read the brackets as part of the math. For "(a+b)*c > d" this gives one leaf
                    // "(a+b)*c" instead of stopping at ")".
                    targetLogic.NextLevel = null;
                }
            } else Input.resetLastToken();
            // A negated group that turned out to be plain math is rejected here, as is a "!"
            // before a bare operand.
            if (negate) throw new InputParseException("Negotiated operand should be placed in parentheses!");
            targetLogic.Operand = new Tree();
            // The operand Tree reports the token that stopped it through the exception key; a
            // normal return is taken as the end of the input.
            try {
                targetLogic.Operand.parse(false);
                message = Input.END_OF_STRING;
            } catch (InputParseException ipe) {
                message = ipe.getKey();
            }
        } while (true);
    }

    /**
     * Climbs from targetLogic to the nearest node of class level, stores the operator in it,
     * appends a sibling of the same class, then descends the sibling's Operand chain to its GR
     * leaf. For "a & b", the AND climbs from a's GR through its EQ to the AND. That node gets type
     * AND and a new AND sibling, and b goes into that sibling's leaf.
     */
    private void createLink(Class<?> level, int type) {
        if (BaseOR == null) {
            // A new OR already holds an AND, EQ, GR chain, so the first leaf is three Operand
            // steps down.
            BaseOR = new Logic_OR(ParentTree);
            targetLogic = (Logic_GR) BaseOR.Operand.Operand.Operand;
        } else {
            Logic_Unit targetObj;
            // Climb up to the node of the requested level
            for (targetObj = targetLogic; !targetObj.getClass().getName().equals(level.getName()); targetObj = targetObj.ParentLogic)
                ;
            // The operator is kept on the left node of the pair it joins; getLevelPrimitives reads
            // it there.
            targetObj.type = type;
            if (level.getName().equals(Logic_GR.class.getName()))
                targetObj.NextLogic = new Logic_GR(ParentTree);
            if (level.getName().equals(Logic_EQ.class.getName()))
                targetObj.NextLogic = new Logic_EQ(ParentTree);
            if (level.getName().equals(Logic_AND.class.getName()))
                targetObj.NextLogic = new Logic_AND(ParentTree);
            if (level.getName().equals(Logic_OR.class.getName()))
                targetObj.NextLogic = new Logic_OR(ParentTree);
            if (targetObj.NextLogic != null) {
                // The sibling shares the left node's parent, so a later climb from inside it
                // reaches the same higher-level node.
                targetObj.NextLogic.ParentLogic = targetObj.ParentLogic;
                // Descends to the new sibling's leaf; for a new GR the loop stops at once.
                for (targetObj = targetObj.NextLogic; !(targetObj instanceof Logic_GR); targetObj = targetObj.Operand)
                    ;
                targetLogic = (Logic_GR) targetObj;
            }
        }
    }

    /**
     * Combines the results of the OR chain. For a | b | c with highest cells A, B, C and a new
     * cell R, this adds (R,12,A), (A,20,B), (R,20,A), (B,20,C) and (R,20,B). A single OR adds no
     * cell; its highest cell is the result.
     */
    protected void decomposeLogic() throws InputParseException {
        Logic_OR currOR = BaseOR;
        currOR.decompose();
        // index1 is the left operand's cell and index2 the right one. index0 stays -1 until a
        // second OR node exists.
        int index0 = -1, index1 = currOR.getHighestCellIndex(), index2;
        while (currOR.NextLogic != null) {
            currOR.NextLogic.decompose();
            index2 = currOR.NextLogic.getHighestCellIndex();
            if (!ParentTree.IsBoolean.get(index1) || !ParentTree.IsBoolean.get(index2))
                throw new InputParseException("Operands of \"|\" should be boolean values!");
            // The result cell is created once, on the first pair, and flagged boolean. Each
            // evaluation resets it to the first operand's value.
            if (index0 == -1) {
                index0 = ParentTree.Cells.size();
                ParentTree.Cells.addLast(new Logic_OR(ParentTree));
                ParentTree.IsBoolean.addLast(true);
                ParentTree.addAction(index0, Tree.SET_BOOLEAN_VALUE, index1);
            }
            ParentTree.addAction(index1, Tree.COMPARE_OR, index2);
            ParentTree.addAction(index0, Tree.COMPARE_OR, index1);
            // The right operand becomes the left one of the next pair.
            index1 = index2;
            currOR = (Logic_OR) currOR.NextLogic;
        }
    }

    /**
     * Validates each leaf's operand Tree and, recursively, each nested level. The
     * non-short-circuit &= keeps going after a failure, so every validate call still runs; the
     * result is true only if all return true.
     */
    boolean validateLevel(MathUnit clientComponent) throws InputParseException {
        Logic_OR currentOR = BaseOR;
        Logic_AND currentAND;
        Logic_EQ currentEQ;
        Logic_GR currentGR;
        boolean isValidLevel = true;

        while (currentOR != null) {
            currentAND = (Logic_AND) currentOR.Operand;
            while (currentAND != null) {
                currentEQ = (Logic_EQ) currentAND.Operand;
                while (currentEQ != null) {
                    currentGR = (Logic_GR) currentEQ.Operand;
                    while (currentGR != null) {
                        if (currentGR.Operand != null)
                            isValidLevel &= currentGR.Operand.validate(clientComponent);
                        else if (currentGR.NextLevel != null)
                            isValidLevel &= currentGR.NextLevel.validateLevel(clientComponent);
                        currentGR = (Logic_GR) currentGR.NextLogic;
                    }
                    currentEQ = (Logic_EQ) currentEQ.NextLogic;
                }
                currentAND = (Logic_AND) currentAND.NextLogic;
            }
            currentOR = (Logic_OR) currentOR.NextLogic;
        }
        return isValidLevel;
    }

    /**
     * Returns the width (dim 1), the total height (dim 2) or the part that height1 tracks (dim 3).
     * Each leaf adds its own width plus 3 symbol widths, and the last 3 are removed at the end, so
     * each operator takes 3 widths. For "a > b & c" this gives w(a)+w(b)+w(c)+6 symbol widths. A
     * nested level adds 2 widths for its brackets and 1 more when negated.
     */
    public float getSize(int fontType, int dim) {
        Logic_OR currentOR;
        Logic_AND currentAND;
        Logic_EQ currentEQ;
        Logic_GR currentGR;
        float[] dimension = new float[3];
        float tmp_above, tmp_below, symbolWidth = DataBase.getFontMetrics(1, fontType),
                height1 = 0, height2 = 0;

        currentOR = BaseOR;
        while (currentOR != null) {
            currentAND = (Logic_AND) currentOR.Operand;
            while (currentAND != null) {
                currentEQ = (Logic_EQ) currentAND.Operand;
                while (currentEQ != null) {
                    currentGR = (Logic_GR) currentEQ.Operand;
                    while (currentGR != null) {
                        if (currentGR.Operand != null) {
                            dimension[0] += currentGR.Operand.getSize(fontType, 1);
                            tmp_above = currentGR.Operand.getSize(fontType, 2);
                            tmp_below = currentGR.Operand.getSize(fontType, 3);
                            // The height is the largest dim-3 part plus the largest remainder
                            // above it, each maximised over the leaves separately.
                            height1 = Math.max(height1, tmp_below);
                            height2 = Math.max(height2, tmp_above - tmp_below);
                        } else if (currentGR.NextLevel != null) {
                            dimension[0] += currentGR.NextLevel.getSize(fontType, 1) + 2 * symbolWidth;
                            if (currentGR.NextLevel.IsNegated) dimension[0] += symbolWidth;
                            tmp_above = currentGR.NextLevel.getSize(fontType, 2);
                            tmp_below = currentGR.NextLevel.getSize(fontType, 3);
                            height1 = Math.max(height1, tmp_below);
                            height2 = Math.max(height2, tmp_above - tmp_below);
                        }
                        dimension[0] += 3 * symbolWidth;
                        currentGR = (Logic_GR) currentGR.NextLogic;
                    }
                    currentEQ = (Logic_EQ) currentEQ.NextLogic;
                }
                currentAND = (Logic_AND) currentAND.NextLogic;
            }
            currentOR = (Logic_OR) currentOR.NextLogic;
        }
        // Removes the gap counted after the last leaf.
        dimension[0] -= 3 * symbolWidth;
        dimension[1] = height1 + height2;
        dimension[2] = height1;
        return dimension[dim - 1];
    }

    /**
     * Builds the draw list from left to right starting at Xpos. Xpos advances by the same amounts
     * getSize counts, so the drawing's width matches getSize(fontType, 1).
     */
    public LinkedList<GraphicUnit> getLevelPrimitives(int fontType, float Xpos, float Ypos) {
        LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<GraphicUnit>();
        Logic_OR currentOR;
        Logic_AND currentAND;
        Logic_EQ currentEQ;
        Logic_GR currentGR;
        float symbolWidth = DataBase.getFontMetrics(1, fontType);
        float symbolHeight = DataBase.getFontMetrics(2, fontType);
        float scale = DataBase.getDisplayScaleFactor();
        float thickness = DataBase.getFontStyleFactor(), dy = 1f * scale;
        float levelHeight, upperHeight, yOffset;

        currentOR = BaseOR;
        while (currentOR != null) {
            currentAND = (Logic_AND) currentOR.Operand;
            while (currentAND != null) {
                currentEQ = (Logic_EQ) currentAND.Operand;
                while (currentEQ != null) {
                    currentGR = (Logic_GR) currentEQ.Operand;
                    while (currentGR != null) {
                        if (currentGR.Operand != null) {
                            graphicPrimitives.addAll(currentGR.Operand.getPrimitives(fontType, Xpos, Ypos));
                            Xpos += currentGR.Operand.getSize(fontType, 1);
                        } else if (currentGR.NextLevel != null) {
                            levelHeight = currentGR.NextLevel.getSize(fontType, 2);
                            upperHeight = currentGR.NextLevel.getSize(fontType, 3);
                            // This equals upperHeight - levelHeight / 2. For levelHeight 40 and
                            // upperHeight 15 it is -5, so a tall bracket starts at Ypos + 5.
                            yOffset = levelHeight / 2f - (levelHeight - upperHeight);
                            if (currentGR.NextLevel.IsNegated) {
                                graphicPrimitives.add(new GraphicUnit("!", fontType, Xpos, Ypos + symbolHeight / 2f - 1f, 101));
                                Xpos += symbolWidth;
                            }
                            // Groups no taller than one symbol get text brackets; taller ones get
                            // a drawn bracket as high as the group.
                            if (levelHeight <= symbolHeight)
                                graphicPrimitives.add(new GraphicUnit("(", fontType, Xpos, Ypos + symbolHeight / 2f, 101));
                            else graphicPrimitives.add(new GraphicUnit(Xpos, Ypos - yOffset, 0.5f * symbolWidth, levelHeight,
                                        1, thickness * scale, 101));
                            Xpos += symbolWidth;
                            graphicPrimitives.addAll(currentGR.NextLevel.getLevelPrimitives(fontType, Xpos, Ypos));
                            // Skips the group and the closing bracket slot; a text ")" is drawn
                            // one symbol width back, inside that slot.
                            Xpos += (currentGR.NextLevel.getSize(fontType, 1) + symbolWidth);
                            if (levelHeight <= symbolHeight)
                                graphicPrimitives.add(new GraphicUnit(")", fontType, Xpos - symbolWidth, Ypos + symbolHeight / 2f, 101));
                            else graphicPrimitives.add(new GraphicUnit(Xpos, Ypos - yOffset, 0.5f * symbolWidth, levelHeight,
                                        2, thickness * scale, 101));
                        }
                        // The operator is read from the left leaf before advancing, so nothing is
                        // drawn after the last leaf of the chain.
                        int type = currentGR.type;
                        currentGR = (Logic_GR) currentGR.NextLogic;
                        if (currentGR != null) {
                            // One width of gap, a symbol one width wide, then two more widths: 3
                            // in all, as getSize counts.
                            Xpos += symbolWidth;
                            switch (type) {
                                case Input.GREATER:
                                    // ">" is two strokes meeting at the right end. The or-equal
                                    // forms add a copy of the lower stroke, shifted 3 scaled units
                                    // down.
                                    graphicPrimitives.add(new GraphicUnit(Xpos, Ypos - symbolHeight / 4f + dy,
                                            Xpos + symbolWidth, Ypos + dy, 1.5f * thickness * scale, 101));
                                    graphicPrimitives.add(new GraphicUnit(Xpos, Ypos + symbolHeight / 4f + dy,
                                            Xpos + symbolWidth, Ypos + dy, 1.5f * thickness * scale, 101));
                                    break;
                                case Input.GREATER_OR_EQUAL:
                                    graphicPrimitives.add(new GraphicUnit(Xpos, Ypos - symbolHeight / 4f + dy,
                                            Xpos + symbolWidth, Ypos + dy, 1.5f * thickness * scale, 101));
                                    graphicPrimitives.add(new GraphicUnit(Xpos, Ypos + symbolHeight / 4f + dy,
                                            Xpos + symbolWidth, Ypos + dy, 1.5f * thickness * scale, 101));
                                    graphicPrimitives.add(new GraphicUnit(Xpos, Ypos + symbolHeight / 4f + 3f * scale + dy,
                                            Xpos + symbolWidth, Ypos + 3f * scale + dy, 1.5f * thickness * scale, 101));
                                    break;
                                case Input.LESS:
                                    graphicPrimitives.add(new GraphicUnit(Xpos, Ypos + dy, Xpos + symbolWidth,
                                            Ypos - symbolHeight / 4f + dy, 1.5f * thickness * scale, 101));
                                    graphicPrimitives.add(new GraphicUnit(Xpos, Ypos + dy, Xpos + symbolWidth,
                                            Ypos + symbolHeight / 4f + dy, 1.5f * thickness * scale, 101));
                                    break;
                                case Input.LESS_OR_EQUAL:
                                    graphicPrimitives.add(new GraphicUnit(Xpos, Ypos + dy, Xpos + symbolWidth,
                                            Ypos - symbolHeight / 4f + dy, 1.5f * thickness * scale, 101));
                                    graphicPrimitives.add(new GraphicUnit(Xpos, Ypos + dy, Xpos + symbolWidth,
                                            Ypos + symbolHeight / 4f + dy, 1.5f * thickness * scale, 101));
                                    graphicPrimitives.add(new GraphicUnit(Xpos, Ypos + 3f * scale + dy,
                                            Xpos + symbolWidth, Ypos + symbolHeight / 4f + 3f * scale + dy, 1.5f * thickness * scale, 101));break;
                                // Any other type draws no symbol but keeps the 3-width space.
                                default:
                            }
                            Xpos += 2f * symbolWidth;
                        }
                    }
                    // The same scheme one level up: the EQ's type is the operator between it and
                    // the next EQ.
                    int type = currentEQ.type;
                    currentEQ = (Logic_EQ) currentEQ.NextLogic;
                    if (currentEQ != null) {
                        Xpos += symbolWidth;
                        switch (type) {
                            case Input.IS_EQUAL:
                                graphicPrimitives.add(new GraphicUnit(Xpos, Ypos - 2f * scale + dy,
                                        Xpos + symbolWidth, Ypos - 2f * scale + dy, 1.5f * thickness * scale, 101));
                                graphicPrimitives.add(new GraphicUnit(Xpos, Ypos + 2f * scale + dy,
                                        Xpos + symbolWidth, Ypos + 2f * scale + dy, 1.5f * thickness * scale, 101));
                                break;
                            case Input.NOT_EQUAL:
                                graphicPrimitives.add(new GraphicUnit(Xpos, Ypos - 2f * scale + dy,
                                        Xpos + symbolWidth, Ypos - 2f * scale + dy, 1.5f * thickness * scale, 101));
                                graphicPrimitives.add(new GraphicUnit(Xpos, Ypos + 2f * scale + dy,
                                        Xpos + symbolWidth, Ypos + 2f * scale + dy, 1.5f * thickness * scale, 101));
                                // NOT_EQUAL adds a slash across the two bars.
                                graphicPrimitives.add(new GraphicUnit(Xpos + 0.2f * symbolWidth, Ypos + symbolHeight / 2f + dy,
                                        Xpos + 0.8f * symbolWidth, Ypos - symbolHeight / 2f + dy, thickness * scale, 101));
                            default:
                                break;
                        }
                        Xpos += 2f * symbolWidth;
                    }
                }
                currentAND = (Logic_AND) currentAND.NextLogic;
                if (currentAND != null) {
                    // AND and OR are text glyphs placed one width into their 3-width slot.
                    graphicPrimitives.add(new GraphicUnit("&", fontType, Xpos + symbolWidth,
                            Ypos + symbolHeight / 2f, 101));
                    Xpos += 3f * symbolWidth;
                }
            }
            currentOR = (Logic_OR) currentOR.NextLogic;
            if (currentOR != null) {
                graphicPrimitives.add(new GraphicUnit("|", fontType, Xpos + symbolWidth,
                        Ypos + symbolHeight / 2f, 101));
                Xpos += 3f * symbolWidth;
            }
        }
        return graphicPrimitives;
    }
}
