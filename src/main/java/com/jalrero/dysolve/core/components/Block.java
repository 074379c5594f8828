/*
 * Holds the shared machinery for blocks of statements: processUserInput parses one line at a time
 * into a Statement and appends the accepted ones to actionList. validateComponent then binds the
 * targets of codes 1 and 100 from DataBase and checks each statement. iterateStatements executes
 * the list and reports a CMD code, and getBodySize and getBodyPrimitives measure and lay out the
 * statements vertically. Blocks nest through parentSt, whose parentBlock leads outward;
 * getComponent uses that chain to find loop variables, and processUserInput uses it to hand
 * control back when a block closes. Subclasses supply computeBlock and verifyBlockControlData.
 */
package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;
import com.jalrero.dysolve.core.database.Statement;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Tree;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Class <code>Block</code> is a base class for all blocks.
 */
public abstract class Block extends MathUnit {
	/**
	 * Statement that holds this block; getComponent and the end-of-block case of processUserInput
	 * follow its parentBlock outward, so it must be non-null for every block on a chain that gets
	 * walked.
	 */
	protected Statement parentSt;
	/**
	 * Statements in the order they were entered; only lines accepted by processUserInput are
	 * added, and every method below reads the list in that order.
	 */
	protected LinkedList<Statement> actionList;
	/**
	 * Top-left corner from the last getInstancePrimitives call; getBodyPrimitives places every
	 * statement relative to these two offsets.
	 */
	protected float yOffset;
	protected float xOffset;

	public abstract void verifyBlockControlData() throws IllegalAccessException, InstantiationException, ComponentNotFoundException, InputParseException;

	/**
	 * iterateStatements treats any result other than CMD.BLOCK_FINISHED from a nested code 103
	 * block as a signal to stop and pass that result upward.
	 */
	public abstract int computeBlock() throws ComponentNotFoundException, InputParseException;

	public Block(Statement ParentSt) {
		super();
		parentSt = ParentSt;
		actionList = new LinkedList<>();
		yOffset = 0;
		xOffset = 0;
	}

	/**
	 * Returns the LoopVariable of the nearest enclosing ForLoop whose variable has the given name,
	 * or null when none matches; ID is not used.
	 */
	public MathUnit getComponent(String name, int ID) {
		MathUnit variable = null;
		// The walk ends once a block's parentSt has no parentBlock, and the first match breaks
		// out, so an inner loop's variable shadows an outer one with the same name.
		for (Block currentBlock = this; currentBlock != null; currentBlock = currentBlock.parentSt.parentBlock) {
			if (currentBlock instanceof ForLoop) {
				if (((ForLoop) currentBlock).LoopVariable.getName().equals(name)) {
					variable = ((ForLoop) currentBlock).LoopVariable;
					break;
				}
			}
		}
		return variable;
	}

	public double computeScalarValue(LinkedList<Variable> argumentList) {
		return 0;
	}

	/**
	 * The result has no dimensions and one element, which is 0.0 because a new double array is
	 * zero-filled.
	 */
	public ArrayData computeGenericValue(LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException {
		return new ArrayData(new int[0], new double[1]);
	}

	/**
	 * isValid is only ever lowered here, never set back to true, so the block stays valid only if
	 * it was valid before and every statement passes.
	 */
	public void validateComponent() throws InputParseException {
		// checks statements
		for (Statement task : actionList) {
			MathUnit component;
			switch (task.getActionCode()) {
				// A code 1 statement must name an existing Variable; otherwise the name is
				// recorded as invalid and checking moves on to the next statement, because this
				// break leaves only the switch.
				case 1:
					// checks identifier's name
					if ((component = DataBase.getComponent(task.getLeftValue().getName())) == null
							|| !(component instanceof Variable)) {
						DataBase.addInvalidComponentName(task.getLeftValue().toString());
						task.getLeftValue().isValid = false;
						isValid = false;
						break;
					}
					task.getLeftValue().isValid = true;
					// The target is validated before it is bound, so its own flag folds into this
					// block's flag; the right-hand tree is then checked with this block as its
					// context.
					component.validateComponent();
					isValid &= component.isValid;
					task.setTargetComponent(component);
					isValid &= task.getRightValue().validate(this);
					break;
				// A code 100 statement must name an existing Array; its indexes are checked first,
				// and their count is compared with the array's dimension only if they are valid.
				case 100:
					// checks identifier's name
					if ((component = DataBase.getComponent(task.getLeftValue().getName())) == null
							|| !(component instanceof Array)) {
						DataBase.addInvalidComponentName(task.getLeftValue().toString());
						task.getLeftValue().isValid = false;
						isValid = false;
						break;
					}
					boolean isValidIndexes = ((MathArray) task.getLeftValue()).validateIndexes(this);
					isValid &= isValidIndexes;
					task.setTargetComponent(component);
					// A count mismatch throws, which abandons checking of every later statement
					// with the flags already lowered; for example two indexes on an array of
					// dimension 3 end up here.
					if (isValidIndexes && ((MathArray) task.getLeftValue()).getSize().length != ((Array) component).getDimension()) {
						task.getLeftValue().isValid = false;
						isValid = false;
						throw new InputParseException("number of indexes for array \"" + component.getName() + "\" not match!");
					}
					isValid &= task.getRightValue().validate(this);
					break;
				// Codes 101 to 103 hold a nested component as target, which validates itself
				// recursively.
				case 101:
					task.getTarget().validateComponent();
					isValid &= task.getTarget().isValid;
					break;
				case 102:
					task.getTarget().validateComponent();
					isValid &= task.getTarget().isValid;
					break;
				case 103:
					task.getTarget().validateComponent();
					isValid &= task.getTarget().isValid;
					break;
				// Other codes, including 7, 105 and 106, get no checks here.
				default:
					break;
			}
		}
	}

	public MathUnit setValue(Action directive, Tree rValue) throws ComponentNotFoundException, InputParseException {
		return null;
	}

	public MathUnit validateInstance(MathUnit clientComponent, int order, boolean setValidByDefault) throws InputParseException {
		return this;
	}

	public MathUnit processUserInput(String line) throws IOException, IllegalAccessException, InstantiationException, ComponentNotFoundException, InputParseException {
		// The statement is added to DataBase history before parsing, so a line that throws while
		// parsing has still been recorded there.
		Statement currTask = new Statement(this);
		DataBase.addActionToHistory(currTask);
		MathUnit component = currTask.processUserInput(line);
		// Codes 101 to 103 and 108 hand back null instead of the parsed component; codes 1, 7,
		// 100, 105 and 106 return it as parsed.
		switch (currTask.getActionCode()) {
			case 1:
				break;
			case 100:
				break;
			case 101:
				component = null;
				break;
			case 102:
				component = null;
				break;
			case 103:
				component = null;
				break;
			case 7:
				break;
			// break, continue
			case 105:
				break;
			case 106:
				break;
			case 107:
				// end of the block: control returns to the enclosing block
				if (this instanceof ElseBlock) {
					DataBase.activeBlock = parentSt.parentBlock.parentSt.parentBlock;
				} else {
					DataBase.activeBlock = parentSt.parentBlock;
				}
				return null;
			case 108:
				component = null;
				break;
			default:
				// An unknown code throws before the statement is appended, so actionList only ever
				// holds the codes listed above.
				throw new InputParseException("Bad block content!");
		}
		actionList.addLast(currTask);
		return component;
	}

	/**
	 * Performs iterating through statement list.
	 *
	 * @return Command code.
	 * @throws ComponentNotFoundException
	 * @throws InputParseException
	 */
	int iterateStatements() throws ComponentNotFoundException, InputParseException {
		// Codes 1 and 100 rely on the targets that validateComponent binds, so validation has to
		// run before this method.
		for (Statement task : actionList) {
			switch (task.getActionCode()) {
				case 1:
					((Variable) task.getTarget()).setVariableValue(task.getRightValue().computeScalarValue());
					break;
				case 100:
					Array component = (Array) task.getTarget();
					try {
						component.setElement(((MathArray) task.getLeftValue()).getSize(), task.getRightValue().computeScalarValue());
					} catch (InvalidArrayContentException e) {
						throw new InputParseException(ERR.BAD_ARRAY_INDEX);
					}
					if (!component.isModified()) {
						component.setModified(true);
					}
					break;
				// Codes 101 and 102 discard the nested block's result, so a break or continue
				// returned inside them stops at that block; only code 103 passes it upward.
				case 101:
					((Block) task.getTarget()).computeBlock();
					break;
				case 102:
					((Block) task.getTarget()).computeBlock();
					break;
				case 103:
					int blockResult = ((Block) task.getTarget()).computeBlock();
					if (blockResult != CMD.BLOCK_FINISHED) {
						return blockResult;
					}
					break;
				case 7:
					MathArray array = (MathArray) task.getTarget();
					// Code 7 fills the MathArray only when a right side exists; without one the
					// array is left untouched.
					if (task.getRightValue() != null) {
						try {
							ArrayData result;
							try {
								result = task.getRightValue().computeGenericValue();
							} catch (InputParseException ipe) {
								// An InputParseException keyed CMD.CREATE_ARRAY is not treated as
								// a failure here: its dataBox holds the data to store. Any other
								// key is rethrown unchanged.
								if (ipe.getKey() == CMD.CREATE_ARRAY) {
									result = ipe.dataBox;
								} else {
									throw ipe;
								}
							}
							array.setData(result);
						} catch (InvalidArrayContentException e) {
							throw new InputParseException("Error occurred while initializing array " + array.getName());
						}
					}
					break;
				// break, continue
				case 105:
					// Returning at once skips every later statement in this block and leaves the
					// caller to act on the code.
					return CMD.BREAK;
				case 106:
					return CMD.CONTINUE;
				default:
					break;
			}
		}
		// Reached only when no statement returned early.
		return CMD.BLOCK_FINISHED;
	}

	/**
	 * Method <code>getInstancePrimitives</code> sets up graphic model of this block.
	 *
	 * @param xLeft An x-coordinate of the top left corner of the block.
	 * @param yTop  An y-coordinate of the top left corner of the block.
	 *
	 * @return Graphic model of the block.
	 */
	@Override
	public LinkedList<GraphicUnit> getInstancePrimitives(int fontType, LinkedList<Variable> argumentList, float xLeft, float yTop) {
		// Only the corner is stored, and fontType and argumentList are ignored; the offsets are in
		// place before getComponentPrimitives builds the drawing.
		xOffset = xLeft;
		yOffset = yTop;
		return getComponentPrimitives();
	}

	/**
	 * Method <code>getBodySize</code> calculates size of the block's body. It is a sum of sizes of body statements and some offsets.
	 *
	 * @param dim Dimension index. <b>1</b> is for the width, <b>2</b> - for the height.
	 *
	 * @return Size of the body.
	 */
	protected float getBodySize(int dim) {
		// Width is the widest statement, and height is the sum of statement heights plus a 10 *
		// scale gap between consecutive statements; an empty body measures 0. Each case uses the
		// same height that getBodyPrimitives advances by.
		float[] dimension = new float[2];
		float symbolWidth = DataBase.getFontMetrics(1, 1);
		float symbolHeight = DataBase.getFontMetrics(2, 1);
		float scale = DataBase.getDisplayScaleFactor();
		float taskWidth;
		float taskHeight;
		if (actionList.isEmpty()) {
			return 0;
		}
		for (Statement task : actionList) {
			switch (task.getActionCode()) {
				case 1:
					// Three extra symbol widths cover the " = " text that getBodyPrimitives draws
					// between the two sides.
					taskWidth = (task.getTarget().getName().length() + 3) * symbolWidth + task.getRightValue().getSize(1, 7);
					taskHeight = task.getRightValue().getSize(1, 8);
					break;
				case 7:
					taskWidth = (task.getTarget().getName().length() + 3) * symbolWidth + task.getRightValue().getSize(1, 1);
					taskHeight = task.getRightValue().getSize(1, 2);
					break;
				case 10:
					taskWidth = task.getTarget().getInstanceSize(1, null, 1);
					taskHeight = task.getTarget().getInstanceSize(1, null, 2);
					break;
				case 100:
					taskWidth = task.getLeftValue().getInstanceSize(1, null, 1) + 3 * symbolWidth + task.getRightValue().getSize(1, 7);
					float leftUpper = task.getLeftValue().getInstanceSize(1, null, 3);
					float leftLower = task.getLeftValue().getInstanceSize(1, null, 2) - leftUpper;
					float rightUpper = task.getRightValue().getSize(1, 9);
					float rightLower = task.getRightValue().getSize(1, 8) - rightUpper;
					// The upper and lower parts of the two sides are maxed separately; for
					// example, left 12 above and 4 below with right 8 above and 10 below gives 12
					// + 10 = 22, more than either side alone.
					taskHeight = Math.max(leftUpper, rightUpper) + Math.max(leftLower, rightLower);
					break;
				case 101:
					taskWidth = task.getTarget().getComponentSize(1);
					taskHeight = task.getTarget().getComponentSize(2);
					break;
				case 102:
					taskWidth = task.getTarget().getComponentSize(1);
					taskHeight = task.getTarget().getComponentSize(2);
					break;
				case 103:
					taskWidth = task.getTarget().getComponentSize(1);
					taskHeight = task.getTarget().getComponentSize(2);
					break;
				// break, continue
				case 105:
					// The 5 and 8 symbol widths match the lengths of the "break" and "continue"
					// labels drawn in getBodyPrimitives.
					taskWidth = 5 * symbolWidth;
					taskHeight = symbolHeight;
					break;
				case 106:
					taskWidth = 8 * symbolWidth;
					taskHeight = symbolHeight;
					break;
				default:
					taskWidth = 0;
					taskHeight = 0;
					break;
			}
			dimension[0] = Math.max(dimension[0], taskWidth);
			dimension[1] += 10 * scale + taskHeight;
		}
		if (!actionList.isEmpty()) {
			// Removes the gap added after the last statement, so gaps fall only between
			// statements; with scale 1 and heights 20 and 30 the loop yields 30 + 40 = 70, and
			// this leaves 60.
			dimension[1] -= 10 * scale;
		}
		return dimension[dim - 1];
	}

	/**
	 * Method <code>getBodyPrimitives</code> is a body of <code>getComponentPrimitives</code>
	 *
	 * @param yPos is a temporary offset. It helps to compose all elements of body.
	 *
	 * @return List of primitives.
	 */
	protected LinkedList<GraphicUnit> getBodyPrimitives(float yPos) {
		// Returns an empty list for an empty body; otherwise the positions depend on the xOffset
		// and yOffset stored by getInstancePrimitives.
		LinkedList<GraphicUnit> graphicPrimitives;
		float xPos;
		float symbolWidth = DataBase.getFontMetrics(1, 1);
		float symbolHeight = DataBase.getFontMetrics(2, 1);
		float scale = DataBase.getDisplayScaleFactor();
		float Yn;
		graphicPrimitives = new LinkedList<>();
		if (actionList.isEmpty()) {
			return graphicPrimitives;
		}
		// statementTop is the top of the next statement, and each statement is indented three
		// symbol widths from the block's x offset.
		float statementTop = yPos + this.yOffset;
		for (Statement task : actionList) {
			xPos = xOffset + 3 * symbolWidth;
			switch (task.getActionCode()) {
				case 1:
					// Yn is the line's baseline, placed below statementTop by the right side's
					// upper part, and each " = " sign is drawn half a symbol height below it.
					Yn = statementTop + task.getRightValue().getSize(1, 9);
					//intput name of target Unit
					graphicPrimitives.addAll(task.getLeftValue().getInstancePrimitives(1, null, xPos, Yn));
					xPos += task.getLeftValue().getInstanceSize(1, null, 1);
					//input assignment operator
					graphicPrimitives.add(new GraphicUnit(" = ", 1, xPos, Yn + symbolHeight / 2, 101));
					xPos += 3 * symbolWidth;
					graphicPrimitives.addAll(task.getRightValue().getPrimitives(1, xPos, Yn));
					// Each statement advances statementTop by its height plus the same 10 * scale gap
					// used in getBodySize.
					statementTop += task.getRightValue().getSize(1, 8) + 10 * scale;
					break;
				case 7:
					Yn = statementTop + task.getRightValue().getSize(1, 3);
					//intput name of target Unit
					graphicPrimitives.addAll(task.getLeftValue().getInstancePrimitives(1, null, xPos, Yn));
					xPos += task.getLeftValue().getInstanceSize(1, null, 1);
					//input assignment operator
					graphicPrimitives.add(new GraphicUnit(" = ", 1, xPos, Yn + symbolHeight / 2, 101));
					xPos += 3 * symbolWidth;
					graphicPrimitives.addAll(task.getRightValue().getPrimitives(1, xPos, Yn));
					statementTop += task.getRightValue().getSize(1, 2) + 10 * scale;
					break;
				case 10:
					graphicPrimitives.addAll(task.getTarget().getInstancePrimitives(1, null, xPos, statementTop));
					statementTop += task.getTarget().getInstanceSize(1, null, 2) + 10 * scale;
					break;
				case 100:
					// The baseline drops by the taller of the two upper parts, so the indexed
					// target and the right side share one baseline.
					Yn = statementTop + Math.max(task.getRightValue().getSize(1, 9), task.getLeftValue().getInstanceSize(1, null, 3));
					//intput name of target Unit
					graphicPrimitives.addAll(task.getLeftValue().getInstancePrimitives(1, null, xPos, Yn));
					xPos += task.getLeftValue().getInstanceSize(1, null, 1);
					//input assignment operator
					graphicPrimitives.add(new GraphicUnit(" = ", 1, xPos, Yn + symbolHeight / 2, 101));
					xPos += 3 * symbolWidth;
					graphicPrimitives.addAll(task.getRightValue().getPrimitives(1, xPos, Yn));
					// The next statement starts below the taller of the two lower parts, as getBodySize counts it.
					statementTop = Yn + Math.max(task.getLeftValue().getInstanceSize(1, null, 2) - task.getLeftValue().getInstanceSize(1, null, 3), task.getRightValue().getSize(1, 8) - task.getRightValue().getSize(1, 9)) + 10 * scale;
					break;
				case 101:
					graphicPrimitives.addAll(task.getTarget().getInstancePrimitives(1, null, xPos, statementTop));
					statementTop += task.getTarget().getComponentSize(2) + 10 * scale;
					break;
				case 102:
					graphicPrimitives.addAll(task.getTarget().getInstancePrimitives(1, null, xPos, statementTop));
					statementTop += task.getTarget().getComponentSize(2) + 10 * scale;
					break;
				case 103:
					graphicPrimitives.addAll(task.getTarget().getInstancePrimitives(1, null, xPos, statementTop));
					statementTop += task.getTarget().getComponentSize(2) + 10 * scale;
					break;
				// break, continue
				case 105:
					// The label sits one symbol height below statementTop, and the top then
					// advances by that height plus the gap.
					graphicPrimitives.add(new GraphicUnit("break", 1, xPos, statementTop + symbolHeight, 101));
					statementTop += 10 * scale + symbolHeight;
					break;
				case 106:
					graphicPrimitives.add(new GraphicUnit("continue", 1, xPos, statementTop + symbolHeight, 101));
					statementTop += 10 * scale + symbolHeight;
					break;
				default:
					break;
			}
		}
		return graphicPrimitives;
	}
}
