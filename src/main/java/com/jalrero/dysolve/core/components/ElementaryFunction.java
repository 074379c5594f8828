/*
 * Represents a one-argument built-in function picked by functionCode. computeScalarValue evaluates
 * the argument and passes it to MATH.computeElementaryFunction, and computeGenericValue wraps that
 * result as a one-element array. getInstanceSize and getInstancePrimitives measure and draw the
 * call from the first tree of the first argument, using matching widths: bars for abs, a radical
 * sign for sqrt, and name plus brackets otherwise. Tree storage, validation and setValue do
 * nothing here.
 */
package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.MATH;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

public class ElementaryFunction extends Function {
	/**
	 * Compared with the codes MATH returns for "abs" and "sqrt" to choose how the call is measured
	 * and drawn.
	 */
	public int functionCode;

	/**
	 * Instances start valid, and validateComponent below never changes the flag.
	 */
	public ElementaryFunction(int type) {
		functionCode = type;
		isValid = true;
	}

	public LinkedList<Tree> getTree() {
		return null;
	}

	public void setTree(LinkedList<Tree> NewList) {
	}

	public void addTree(Tree tree) {
	}

	public boolean isEmpty() {
		return functionCode == 0;
	}

	public int getNumOfArguments() {
		return 1;
	}

	public MathUnit getComponent(String name, int ID) {
		return null;
	}

	/**
	 * Exactly one non-empty argument is accepted; none, several or an empty one raise
	 * ERR.BAD_FUNCTION_ARGUMENT.
	 */
	public double computeScalarValue(LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException {
		if (argumentList.size() == 1 && !argumentList.getFirst().isEmpty()) {
			return MATH.computeElementaryFunction(functionCode, argumentList.getFirst().computeVariable());
		} else throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
	}

	public ArrayData computeGenericValue(LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException {
		return new ArrayData(new int[0], new double[]{computeScalarValue(argumentList)});
	}

	public float getComponentSize(int dim) {
		return 0;
	}

	/**
	 * argumentList must hold at least one Variable with a non-empty tree list, since only the
	 * first tree of the first argument is measured. For a three-letter name with symbolWidth 10
	 * and argument width 40 the width is (3 + 2) * 10 + 40 = 90, while abs and sqrt add only one
	 * symbol width.
	 */
	public float getInstanceSize(int fontType, LinkedList<Variable> argumentList, int dim) {
		float[] dimension = new float[3];
		float symbolWidth = DataBase.getFontMetrics(1, fontType);
		Tree tree = argumentList.getFirst().getTree().getFirst();
		if (functionCode == MATH.getElementaryFunctionCode("abs")) {
			dimension[0] = tree.getSize(fontType, 1) + symbolWidth;
		} else if (functionCode == MATH.getElementaryFunctionCode("sqrt")) {
			dimension[0] = tree.getSize(fontType, 1) + symbolWidth;
		} else {
			dimension[0] = (MATH.getElementaryFunctionName(functionCode).length() + 2) * symbolWidth + tree.getSize(fontType, 1);
		}
		// dim 2 returns the sum of the upper and lower parts, which is the tree's full height, and
		// dim 3 returns the upper part alone.
		float upperHeight = tree.getSize(fontType, 3);
		float lowerHeight = tree.getSize(fontType, 2) - upperHeight;
		dimension[1] = upperHeight + lowerHeight;
		dimension[2] = upperHeight;
		return dimension[dim - 1];
	}

	public LinkedList<GraphicUnit> getComponentPrimitives() {
		return cmpGraphicPrimitives;
	}

	/**
	 * Method <code>getInstancePrimitives</code> shows up how to map graphic primitives of the elementary function taking into account specified location.
	 * <p>
	 * Absolute value and square root are drawn with their own signs, other functions as a name followed by brackets.
	 *
	 * @param X0       X-coordinate of the left upper corner
	 * @param Yn       Y-coordinate of X-axis on the given line
	 * @param fontType Font type.
	 *
	 * @return List of primitives to map the function.
	 *
	 * @see MathUnit
	 */
	public LinkedList<GraphicUnit> getInstancePrimitives(int fontType, LinkedList<Variable> argumentList, float X0, float Yn) {
		LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<>();
		// As in getInstanceSize, only the first argument's first tree is drawn, so the same
		// precondition holds.
		Tree tree = argumentList.getFirst().getTree().getFirst();
		float symbolWidth = DataBase.getFontMetrics(1, fontType);
		float symbolHeight = DataBase.getFontMetrics(2, fontType);
		float width, height, upperHeight, lowerHeight, scale = DataBase.getDisplayScaleFactor(), thickness = DataBase.getFontStyleFactor();
		float shiftUp = 1 * scale;
		if (functionCode == MATH.getElementaryFunctionCode("abs")) {
			width = tree.getSize(fontType, 1);
			height = tree.getSize(fontType, 2);
			upperHeight = tree.getSize(fontType, 3);
			lowerHeight = height - upperHeight;
			//draw absolute sign
			graphicPrimitives.add(new GraphicUnit(X0 + symbolWidth / 4, Yn - upperHeight, X0 + symbolWidth / 4, Yn + lowerHeight, thickness * scale, 101));
			X0 += symbolWidth / 2;
			graphicPrimitives.addAll(tree.getPrimitives(fontType, X0, Yn));
			X0 += width;
			graphicPrimitives.add(new GraphicUnit(X0 + symbolWidth / 4, Yn - upperHeight, X0 + symbolWidth / 4, Yn + lowerHeight, thickness * scale, 101));
		} else if (this.functionCode == MATH.getElementaryFunctionCode("sqrt")) {
			width = tree.getSize(fontType, 1);
			height = tree.getSize(fontType, 2);
			upperHeight = tree.getSize(fontType, 3);
			lowerHeight = height - upperHeight;
			// Three strokes form the radical: a short one down to the argument's bottom at half a
			// symbol, a rising one to its top at one symbol, and a line across the argument's
			// width. The argument then starts one symbol in, matching getInstanceSize.
			graphicPrimitives.add(new GraphicUnit(X0 + 1, Yn + 1, X0 + symbolWidth / 2, Yn + lowerHeight, thickness * scale, 101));
			graphicPrimitives.add(new GraphicUnit(X0 + symbolWidth / 2, Yn + lowerHeight, X0 + symbolWidth, Yn - upperHeight, thickness * scale, 101));
			graphicPrimitives.add(new GraphicUnit(X0 + symbolWidth, Yn - upperHeight, X0 + symbolWidth + width, Yn - upperHeight, thickness * scale, 101));
			X0 += symbolWidth;
			graphicPrimitives.addAll(tree.getPrimitives(fontType, X0, Yn));
		} else {
			graphicPrimitives.add(new GraphicUnit(MATH.getElementaryFunctionName(functionCode), fontType, X0, Yn + symbolHeight / 2, 101));
			X0 += MATH.getElementaryFunctionName(this.functionCode).length() * symbolWidth;
			height = this.getInstanceSize(fontType, argumentList, 2);
			upperHeight = this.getInstanceSize(fontType, argumentList, 3);
			// shiftY1 is half the height minus the part below the baseline; for example height 30
			// with upper part 20 gives 15 - 10 = 5.
			float shiftY1 = height / 2 - (height - upperHeight);
			// Arguments no taller than one symbol get text brackets; taller ones get drawn bracket
			// shapes spanning the argument's full height.
			if (height <= symbolHeight) {
				graphicPrimitives.add(new GraphicUnit("(", fontType, X0, Yn + symbolHeight / 2, 101));
			} else {
				graphicPrimitives.add(new GraphicUnit(X0, Yn - shiftY1 + shiftUp, 0.5f * symbolWidth, height, 1, thickness * scale, 101));
			}
			X0 += symbolWidth;
			graphicPrimitives.addAll(tree.getPrimitives(fontType, X0, Yn));
			// X0 now lies two symbol widths plus the argument width past the name. The text
			// closing bracket is drawn one symbol back, so the total is (length + 2) * symbolWidth
			// + argument width, as getInstanceSize reports.
			X0 += tree.getSize(fontType, 1) + symbolWidth;
			if (height <= symbolHeight) {
				graphicPrimitives.add(new GraphicUnit(")", fontType, X0 - symbolWidth, Yn + symbolHeight / 2, 101));
			} else {
				graphicPrimitives.add(new GraphicUnit(X0, Yn - shiftY1 + shiftUp, 0.5f * symbolWidth, height, 2, thickness * scale, 101));
			}
		}
		return graphicPrimitives;
	}

	public void validateComponent() throws InputParseException {
	}

	public MathUnit validateInstance(MathUnit clientComponent, int order, boolean setValidByDefault)
			throws InputParseException {
		return this;
	}

	public MathUnit setValue(Action directive, Tree rValue) throws ComponentNotFoundException, InputParseException {
		return null;
	}

}
