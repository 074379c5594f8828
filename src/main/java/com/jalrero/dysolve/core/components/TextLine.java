/*
 * Holds a single line of text to display, with no tree, arguments or value; its size and drawing
 * come from the string length and font type 1 metrics. getComponentSize fills cmpDimension, and
 * getComponentPrimitives rebuilds the inherited primitive list on every call.
 */
package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

public class TextLine extends MathUnit {
	/**
	 * May be null; every method here treats null the same as an empty string.
	 */
	private String Line;

	public TextLine(String displayString) {
		Line = displayString;

		// index 0 -- bounding box width
		// index 1 -- line height
		cmpDimension = new float[2];
	}

	public LinkedList<Tree> getTree() {
		return null;
	}

	public void setTree(LinkedList<Tree> tree) {
		// do nothing
	}

	public void addTree(Tree treeBlock) {
		// do nothing
	}

	public boolean isEmpty() {
		return ((Line == null) || (Line.isEmpty() == true));
	}

	public int getNumOfArguments() {
		// Reports the character count as the argument count.
		return ((Line == null) ? 0 : Line.length());
	}

	public MathUnit getComponent(String componentName, int componentType) {
		return null;
	}

	public double computeScalarValue(LinkedList<Variable> argumentList)
			throws ComponentNotFoundException, InputParseException {
		// Text has no numeric value, so this returns NaN, and computeGenericValue returns null.
		return Double.NaN;
	}

	public ArrayData computeGenericValue(LinkedList<Variable> argumentList)
			throws ComponentNotFoundException, InputParseException {
		return null;
	}

	public float getComponentSize(int componentLayoutType) {
		// Empty text returns 0 without touching cmpDimension.
		if ((Line == null) || (Line.isEmpty() == true)) {
			return 0f;
		}

		float xWidth = DataBase.getFontMetrics(1, 1);
		float xHeight = DataBase.getFontMetrics(2, 1);

		// Each character takes 1.1 character widths, so "abc" with xWidth 10 is 33 wide; only
		// layout types 1 and 2 fit the two-slot array.
		cmpDimension[0] = 1.1f * xWidth *Line.length();
		cmpDimension[1] = xHeight;

		return cmpDimension[componentLayoutType - 1];
	}

	public float getInstanceSize(int fontType, LinkedList<Variable> argumentList, int componentLayoutType) {
		return 0f;
	}

	public LinkedList<GraphicUnit> getComponentPrimitives() {
		// Cleared first so that repeated calls do not pile up copies of the text.
		cmpGraphicPrimitives.clear();

		if ((Line == null) || (Line.isEmpty() == true)) {
			return cmpGraphicPrimitives;
		}

		float xHeight = DataBase.getFontMetrics(2, 1);

		// The line is drawn in font 1 at x 0, one character height down.
		cmpGraphicPrimitives.add(new GraphicUnit(Line, 1, 0f, xHeight,
					102));

		return cmpGraphicPrimitives;
	}

	public LinkedList<GraphicUnit> getInstancePrimitives(int fontType, LinkedList<Variable> argumentList, float Xn, float Yn) {
		return null;
	}

	public void validateComponent() throws InputParseException {
		return;
	}

	public MathUnit validateInstance(MathUnit clientComponent, int componentType, boolean forceValidation)
			throws InputParseException {
		return null;
	}

	public MathUnit setValue(Action definitionCommand, Tree value)
			throws ComponentNotFoundException, InputParseException {
		return null;
	}
}
