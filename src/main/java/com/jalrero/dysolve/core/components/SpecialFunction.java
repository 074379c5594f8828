/*
 * Evaluates and lays out a function chosen by an integer code rather than by a parsed body. Every
 * code is evaluated by MATH.computeSpecialFunction, while sizing and drawing are built here from
 * the first tree of each argument. Codes 3, 6 and 7 have their own layouts: a degree before a sign
 * made of two strokes and an overline, an integral with limits and a trailing d-variable, and
 * "lim" over an arrow. Every other code is drawn as its name followed by bracketed,
 * comma-separated arguments. For codes 6 and 7, getInstanceSize stores its result in cmpDimension,
 * and the code 6 drawing reads it, so sizing must run before drawing.
 */
package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.MATH;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

public class SpecialFunction extends Function {
	/**
	 * Chooses both the computation passed to MATH and the layout branch; a value of 0 makes
	 * isEmpty return true.
	 */
	private int functionCode;

	public SpecialFunction(int functionCode) {
		this.functionCode = functionCode;

		isValid = true;

		// Three slots, indexed by layout type minus one: width, total height, and height above the
		// reference line.
		cmpDimension = new float[3];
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
		return functionCode == 0;
	}

	/**
	 * Reports zero because the arguments arrive through argumentList in the compute and layout
	 * calls instead.
	 */
	public int getNumOfArguments() {
		return 0;
	}

	public MathUnit getComponent(String componentName, int componentType) {
		return null;
	}

	public double computeScalarValue(LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException {
		// Only a result of dimension 0 is accepted, and its single element is returned; any other
		// shape throws with the function's name.
		ArrayData result = computeGenericValue(argumentList);

		if (result.getDimension() != 0) {
			throw new InputParseException("result of \""  +
					MATH.getSpecialFunctionName(functionCode) + "\" is not scalar!");
		}

		return result.getData()[0];
	}

	public ArrayData computeGenericValue(LinkedList<Variable> argumentList)
			throws ComponentNotFoundException, InputParseException {
		ArrayData result;

		// Only the default branch exists, so every code is computed by MATH; afterwards code 2
		// always throws InputParseException carrying the result and CMD.CREATE_ARRAY, so it never
		// returns normally.
		switch (functionCode) {
			default:
				result = MATH.computeSpecialFunction(functionCode, argumentList);

				// some additional exceptions
				switch (functionCode) {
					case 2:
						throw new InputParseException(result, CMD.CREATE_ARRAY);
				}
				break;
		}

		return result;
	}

	public float getComponentSize(int componentLayoutType) {
		return 0;
	}

	/**
	 * Returns width (layout type 1), total height (2) or height above the reference line (3); any
	 * other type overflows the three-slot array.
	 */
	public float getInstanceSize(int fontType, LinkedList<Variable> argumentList, int componentLayoutType) {
		float[] dimension = new float[3];

		// Character width (metric 1) and height (metric 2) for fontType; font type 2 is used
		// throughout for degrees, limits and approach text.
		float xWidth = DataBase.getFontMetrics(1, fontType);
		float xHeight = DataBase.getFontMetrics(2, fontType);
		float yWidth;
		float yHeight;

		if (functionCode == 3) {
			yWidth = DataBase.getFontMetrics(1, 2);
		    yHeight = DataBase.getFontMetrics(2, 2);

			// Code 3 takes the degree from the first argument and the expression from the last.
			Tree degreeTree = argumentList.getFirst().getTree().getFirst();
			Tree expressionTree = argumentList.getLast().getTree().getFirst();

			String degreeAsString = "?";

			// When the degree cannot be computed, the one-character text "?" is measured, matching
			// what getInstancePrimitives draws.
			try {
				degreeAsString = Integer.toString((int) (degreeTree.computeScalarValue()));
			} catch (Exception computeDegreeException) {
				// do nothing
			}

			float expressionHeight = expressionTree.getSize(fontType, 2);
			float expressionTopHeight = expressionTree.getSize(fontType, 3);
			float expressionBottomHeight = expressionHeight - expressionTopHeight;

			// Example: degree 3 gives "3"; with yWidth 6, xWidth 10 and expression width 40, the
			// width is 6 + 5 + 40 = 51.
			dimension[0] = degreeAsString.length() * yWidth + xWidth / 2 +
					expressionTree.getSize(fontType, 1);
			// The part above the line is the taller of the degree text and the expression top, and
			// the total height adds the part of the expression below the line.
			dimension[2] = Math.max(yHeight, expressionTopHeight);
			dimension[1] = dimension[2] + expressionBottomHeight;

			return dimension[componentLayoutType - 1];
		}

		if (functionCode == 6) {
			// Code 6 requires four arguments in this order: integrand, lower limit, upper limit
			// and integration variable.
			Tree integrantTree = argumentList.get(0).getTree().getFirst();
			Tree lowerLimitTree = argumentList.get(1).getTree().getFirst();
			Tree upperLimitTree = argumentList.get(2).getTree().getFirst();
			Tree integrationVariableTree = argumentList.get(3).getTree().getFirst();

			float integrantWidth = integrantTree.getSize(fontType, 1);
			float integrantHeight = integrantTree.getSize(fontType, 2);
			float integrantNeutralHeight = integrantTree.getSize(fontType, 3);

			// Limits are always measured in font type 2, whatever fontType is.
			float lowerLimitWidth = lowerLimitTree.getSize(2, 1);
			float lowerLimitHeight = lowerLimitTree.getSize(2, 2);
			float upperLimitWidth = upperLimitTree.getSize(2, 1);
			float upperLimitHeight = upperLimitTree.getSize(2, 2);

			dimension[0] = Math.max(lowerLimitWidth, upperLimitWidth);
			dimension[0] = Math.max(dimension[0], 2 * xWidth + integrantWidth);

			// Example: xHeight 10, integrand 20 and limits 8 each give 2*10 + 20 + 8 + 8 = 56.
			dimension[1] = 2 * xHeight + integrantHeight +
					lowerLimitHeight + upperLimitHeight;

			dimension[2] = integrantNeutralHeight + xHeight + upperLimitHeight;

			Variable integrationVariable = integrationVariableTree.getSimpleVariable();

			if (integrationVariable != null) {
				// Reserves room for "d" plus the variable name, so "x" with xWidth 10 adds 20; no
				// room is added when the tree is not a simple variable.
				dimension[0] += (integrationVariable.getName().length() + 1) * xWidth;
			}

			// Cached so getInstancePrimitives can place the upper limit and the d-variable using
			// these same numbers.
			System.arraycopy(dimension, 0, cmpDimension, 0, 3);

			return dimension[componentLayoutType - 1];
		}

		if (functionCode == 7) {
			yWidth = DataBase.getFontMetrics(1, 2);

			Tree limitExpressionTree = argumentList.get(0).getTree().getFirst();
			Tree variableTree = argumentList.get(1).getTree().getFirst();
			Tree approachTree = argumentList.get(2).getTree().getFirst();

			float approachWidth = approachTree.getSize(2, 1);
			float approachHeight = approachTree.getSize(2, 2);

			Variable limitVariable = variableTree.getSimpleVariable();
			if (limitVariable != null) {
				approachWidth += (limitVariable.getName().length() + 3) * yWidth;	// lim_{x -> ???}
			}

			// A fourth argument selects an approach side, and one character width is reserved for
			// its sign.
			if (argumentList.size() == 4) {
				approachWidth += xWidth;	// plus or minus approach symbol
			}

			float limitWidth = limitExpressionTree.getSize(fontType, 1);
			float limitHeight = limitExpressionTree.getSize(fontType, 2);
			float limitNeutralHeight = limitExpressionTree.getSize(fontType, 3);
			float limitBottomLineHeight = limitHeight - limitNeutralHeight;

			dimension[0] = approachWidth + limitWidth + 1.5f * xWidth;
			dimension[2] = limitNeutralHeight;
			// Example: neutral height 12 and height 20 leave 8 below the line; with xHeight 10 and
			// approach height 8, the result is max(8, 23) + 12 = 35.
			dimension[1] = Math.max(limitBottomLineHeight, 1.5f * xHeight + approachHeight) +
														limitNeutralHeight;

			System.arraycopy(dimension, 0, cmpDimension, 0, 3);

			return dimension[componentLayoutType - 1];
		}

		// The name plus one character for the opening bracket; each argument then adds its width
		// plus one character for a comma or the closing bracket. Example: "sin", xWidth 10, one
		// argument of width 30 gives 40 + 40 = 80.
		dimension[0] = (MATH.getSpecialFunctionName(functionCode).length() + 1) * xWidth;
		dimension[1] = xHeight;
		dimension[2] = xHeight / 2;

		float argumentAboveBase = 0;
		float argumentUnderBase = 0;

		for (Variable argument : argumentList) {
			Tree treeBlock = argument.getTree().getFirst();

			dimension[0] += treeBlock.getSize(fontType, 1) + xWidth;

			float treeBlockHeight = treeBlock.getSize(fontType, 2);
			float treeBlockNeutralHeight = treeBlock.getSize(fontType, 3);

			argumentAboveBase = Math.max(argumentAboveBase, treeBlockNeutralHeight);
			argumentUnderBase = Math.max(argumentUnderBase, treeBlockHeight - treeBlockNeutralHeight);
		}

		// The height is made symmetric, twice the larger extent above or below, so brackets centre
		// on the line, and it never falls below one character height.
		dimension[1] = Math.max(dimension[1],
														Math.max(argumentAboveBase, argumentUnderBase) * 2);
		dimension[2] = Math.max(dimension[2],
														Math.max(argumentAboveBase, argumentUnderBase));

		return dimension[componentLayoutType - 1];
	}

	public LinkedList<GraphicUnit> getComponentPrimitives() {
		return cmpGraphicPrimitives;
	}

	/**
	 * Xn advances left to right as each piece is placed, and Yn is the line the trees are drawn
	 * on; smaller Y is higher, as the overline at Yn minus the top height shows.
	 */
	public LinkedList<GraphicUnit> getInstancePrimitives(int fontType, LinkedList<Variable> argumentList, float Xn, float Yn) {
		LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<GraphicUnit>();

		float xWidth = DataBase.getFontMetrics(1, fontType);
		float xHeight = DataBase.getFontMetrics(2, fontType);

		float scaleFactor = DataBase.getDisplayScaleFactor();
		float thickness = DataBase.getFontStyleFactor();
		float shiftUp = 1 * scaleFactor;

		if (functionCode == 3) {
			float yWidth = DataBase.getFontMetrics(1, 2);

			Tree degreeTree = argumentList.getFirst().getTree().getFirst();
			Tree expressionTree = argumentList.getLast().getTree().getFirst();
			// The degree text gets a different alignment code depending on whether the degree
			// computed or fell back to "?".
			int degreeAlign = 108;

			String degreeAsString;
			try {
				degreeAsString = Integer.toString((int) (degreeTree.computeScalarValue()));
				degreeAlign = 101;
			} catch (Exception computeDegreeException) {
				degreeAsString = "?";
			}

			graphicPrimitives.add(new GraphicUnit(degreeAsString, 2,
							Xn, Yn - 1, degreeAlign));

			// Pulling back half a character makes the expression start at digits*yWidth +
			// xWidth/2, the same offset getInstanceSize used.
			Xn += degreeAsString.length() * yWidth - xWidth / 2;

			float expressionWidth = expressionTree.getSize(fontType, 1);
			float expressionHeight = expressionTree.getSize(fontType, 2);
			float expressionTopHeight = expressionTree.getSize(fontType, 3);
			float expressionBottomHeight = expressionHeight - expressionTopHeight;

			// A short stroke down to the bottom of the expression, a long stroke up to its top,
			// then an overline spanning the expression width.
			graphicPrimitives.add(new GraphicUnit(Xn + 1, Yn + 1,
					Xn + xWidth / 2, Yn + expressionBottomHeight, thickness * scaleFactor, 101));
			graphicPrimitives.add(new GraphicUnit(Xn + xWidth / 2, Yn + expressionBottomHeight,
					Xn + xWidth, Yn - expressionTopHeight, thickness * scaleFactor, 101));

			graphicPrimitives.add(new GraphicUnit(Xn + xWidth, Yn - expressionTopHeight,
					Xn + xWidth + expressionWidth, Yn - expressionTopHeight, thickness * scaleFactor, 101));
			graphicPrimitives.addAll(expressionTree.getPrimitives(fontType, Xn + xWidth, Yn));

			return graphicPrimitives;
		}

		if (functionCode == 6) {
			Tree integrantTree = argumentList.get(0).getTree().getFirst();
			Tree lowerLimitTree = argumentList.get(1).getTree().getFirst();
			Tree upperLimitTree = argumentList.get(2).getTree().getFirst();
			Tree integrationVariableTree = argumentList.get(3).getTree().getFirst();

			Variable integrationVariable = integrationVariableTree.getSimpleVariable();

			float integrantHeight = integrantTree.getSize(fontType, 2);
			float integrantNeutralHeight = integrantTree.getSize(fontType, 3);

			// building the "arcs" of the integral tree block
			float integralTreeTopNIntegrantTopDiff = (integrantHeight - integrantNeutralHeight) + xHeight - xWidth / 2;
			// Two arcs of radius half a character, offset by the integrand's extents, joined by
			// the vertical stroke at Xn + xWidth, form the integral sign.
			graphicPrimitives.add(new GraphicUnit(Xn + xWidth / 2, Yn + integralTreeTopNIntegrantTopDiff,
					xWidth / 2, xWidth / 2, 180, 180, thickness * scaleFactor, 101));

			float integralTreeBottomNIntegrantBottomDiff = -integrantNeutralHeight - xHeight + xWidth / 2 + 2 * scaleFactor;
			graphicPrimitives.add(new GraphicUnit(Xn + xWidth, Yn + integralTreeBottomNIntegrantBottomDiff,
					xWidth / 2, xWidth / 2, 0, 180, thickness * scaleFactor, 101));

			graphicPrimitives.add(new GraphicUnit(Xn + xWidth, Yn + integralTreeTopNIntegrantTopDiff - 1,
					Xn + xWidth, Yn + integralTreeBottomNIntegrantBottomDiff - 1, thickness * scaleFactor,
					101));

			// building the integrant of the integral (and the variable at the end)
			graphicPrimitives.addAll(integrantTree.getPrimitives(fontType, Xn + 2 * xWidth, Yn));

			// The lower limit's line sits below the integrand's lower part plus one character,
			// lowered further by the limit's own top height in font 2.
			float lowerLimitNeutralHeight = integrantHeight - integrantNeutralHeight + Yn +
											xHeight +
											lowerLimitTree.getSize(2, 3);

			graphicPrimitives.addAll(lowerLimitTree.getPrimitives(2,
															xWidth / 2 + Xn, lowerLimitNeutralHeight));

			// cmpDimension[2] comes from the last getInstanceSize call, so the upper limit's top
			// lines up with the top of the block.
			float upperLimitNeutralHeight = Yn - cmpDimension[2] +
											upperLimitTree.getSize(2, 3);

			graphicPrimitives.addAll(upperLimitTree.getPrimitives(2,
																xWidth / 2 + Xn, upperLimitNeutralHeight));

			// Jumps to the slot reserved at the right end of the cached width for "d" plus the
			// name; this assumes the fourth argument is a simple variable.
			Xn += cmpDimension[0] - (integrationVariable.getName().length() + 1) * xWidth;

			graphicPrimitives.add(new GraphicUnit("d", fontType,
							Xn, Yn + xHeight / 2, 104));
			graphicPrimitives.add(new GraphicUnit(integrationVariable.getName(), fontType,
							Xn + xWidth, Yn + xHeight / 2, 101));

			return graphicPrimitives;
		}

		if (functionCode == 7) {
			float yWidth = DataBase.getFontMetrics(1, 2);
			float yHeight = DataBase.getFontMetrics(2, 2);

			Tree limitExpressionTree = argumentList.get(0).getTree().getFirst();
			Tree variableTree = argumentList.get(1).getTree().getFirst();
			Tree approachTree = argumentList.get(2).getTree().getFirst();

			// build the "lim" text unit
			graphicPrimitives.add(new GraphicUnit("lim", fontType,
					Xn, Yn + xHeight / 2, 101));

			float approachNeutralHeight = approachTree.getSize(2, 3);
			// The approach line sits one character height plus the approach tree's top height
			// below Yn.
			float approachLineNeutralHeight = Yn +
											xHeight +
											approachNeutralHeight;

			Variable limitVariable = variableTree.getSimpleVariable();
			if (limitVariable != null) {
				String limitVar = limitVariable.getName();

				graphicPrimitives.add(new GraphicUnit(limitVar, 2,
						Xn, approachLineNeutralHeight + yHeight / 2,
						101));

				Xn += limitVar.length() * yWidth;
			}

			// A shaft from 0.5 to 2.5 font-2 characters, plus two head strokes slanting back to 2
			// characters at plus and minus half a character.
			graphicPrimitives.add(new GraphicUnit(Xn + yWidth / 2, approachLineNeutralHeight,
					Xn + 5 * yWidth / 2, approachLineNeutralHeight, thickness * scaleFactor,
					101));
			graphicPrimitives.add(new GraphicUnit(Xn + 5 * yWidth / 2, approachLineNeutralHeight,
					Xn + 2 * yWidth, approachLineNeutralHeight - yWidth / 2,
					thickness * scaleFactor, 101));
			graphicPrimitives.add(new GraphicUnit(Xn + 5 * yWidth / 2, approachLineNeutralHeight,
					Xn + 2 * yWidth, approachLineNeutralHeight + yWidth / 2,
					thickness * scaleFactor, 101));


			// Skips the three font-2 characters counted for the arrow in getInstanceSize.
			Xn += 3 * yWidth;
			graphicPrimitives.addAll(approachTree.getPrimitives(2, Xn, approachLineNeutralHeight));

			Xn += approachTree.getSize(2, 1);

			// A name of "l" or "r", in either case, shows "-" or "+"; any other simple variable
			// shows empty text but still advances one character.
			if (argumentList.size() == 4) {
				Tree approachSideTree = argumentList.get(3).getTree().getFirst();
				limitVariable = approachSideTree.getSimpleVariable();

				if (limitVariable != null) {
					String approachSide = "";

					if (limitVariable.getName().equalsIgnoreCase("l")) {
						approachSide = "-";
					} else {
						if (limitVariable.getName().equalsIgnoreCase("r")) {
							approachSide = "+";
						}
					}

					graphicPrimitives.add(new GraphicUnit(approachSide, 1,
							Xn,
							approachLineNeutralHeight - approachNeutralHeight + yHeight / 2,
							102));

					Xn += xWidth;
				}
			}

			graphicPrimitives.addAll(limitExpressionTree.getPrimitives(fontType, Xn + xWidth, Yn));

			return graphicPrimitives;
		}

		String functionName = MATH.getSpecialFunctionName(functionCode);

		graphicPrimitives.add(new GraphicUnit(functionName, fontType, Xn, Yn + xHeight / 2,
													101));
		Xn += functionName.length() * xWidth;

		// Both values come from the default sizing branch above, because this code falls outside
		// 3, 6 and 7.
		float blockHeight = getInstanceSize(fontType, argumentList, 2);
		float blockUpperHeight = getInstanceSize(fontType, argumentList, 3);
		// Offset for the tall brackets; with a height of 40 and a top of 20 it is 20 - (40 - 20) =
		// 0.
		float bracketMotionFactor = blockHeight / 2 - (blockHeight - blockUpperHeight);

		// Up to one character height a text bracket is drawn; taller blocks get a drawn bracket of
		// block height, type 1 before the arguments and 2 after.
		if (blockHeight <= xHeight) {
			graphicPrimitives.add(new GraphicUnit("(", fontType, Xn, Yn + xHeight / 2,
										   101));
		} else {
			graphicPrimitives.add(new GraphicUnit(Xn, Yn - bracketMotionFactor + shiftUp,
										xWidth / 2, blockHeight, 1,
										thickness * scaleFactor, 101));
		}

		Xn += xWidth;

		for (Variable argument : argumentList ) {
			Tree nextTree = argument.getTree().getFirst();

			graphicPrimitives.addAll(nextTree.getPrimitives(fontType, Xn, Yn));
			Xn += nextTree.getSize(fontType, 1);

			// The comparison is by reference, so the comma is left out only after the object that
			// is the list's last element.
			if (argument != argumentList.getLast()) {
				graphicPrimitives.add(new GraphicUnit(",", fontType,
							Xn, Yn + xHeight / 2, 101));
			}

			// This advance also happens after the last argument, which is why the text ")" is
			// drawn at Xn - xWidth.
			Xn += xWidth;
		}

		if (blockHeight <= xHeight) {
			graphicPrimitives.add(new GraphicUnit(")", fontType,
						Xn - xWidth, Yn + xHeight / 2, 101));
		} else {
			graphicPrimitives.add(new GraphicUnit(Xn, Yn - bracketMotionFactor + shiftUp,
								xWidth / 2, blockHeight, 2,
								thickness * scaleFactor, 101));
		}

		return graphicPrimitives;
	}

	public void validateComponent() throws InputParseException {
		return;
	}

	/**
	 * Accepts any client without checks and returns this instance.
	 */
	public MathUnit validateInstance(MathUnit clientComponent, int componentType, boolean forceValidation)
			throws InputParseException {
		return this;
	}

	public MathUnit setValue(Action definitionCommand, Tree value)
			throws ComponentNotFoundException, InputParseException {
		return null;
	}

	public boolean isOdeSolver() {
		return (functionCode == 2);
	}

	public boolean isRiemannIntegral() {
		return (functionCode == 6);
	}

	public boolean isFunctionLimit() {
		return (functionCode == 7);
	}
}
