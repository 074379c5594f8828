package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.MathArray;
import com.jalrero.dysolve.core.components.MathFunction;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Matrix;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.components.Vector;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;

import java.util.LinkedList;

/**
 * Class responsible for holding on a single factor within a term.
 * Factor could contain level, power (which contains base factor in its
 * own turn) or a component token (number, variable, function, array,
 * vector, matrix or derivative). Factor is basically a box holding on a
 * component [token]. It also allows chaining another [sibling] Factor
 * which will be inside the same term.
 */
class Factor {
	/**
	 * Box that contains the component, its arguments in case of a function
	 * or an array, and its derivative order.
	 */
	protected Operand dataBox;
	/**
	 * Boolean flag showing if this factor is a part of denominator in the
	 * parent term.
	 */
	boolean isDenominator;
	/**
	 * Boolean flag showing if this factor is negated.
	 */
	boolean isNegative;
	/**
	 * Term in which this factor is stored.
	 */
	Term parentTerm;
	/**
	 * Level of bracketed subexpression that stands within this factor-box
	 * (instead of component).
	 */
	Level nextLevel;
	/**
	 * Sibling factor that resides within the same term.
	 */
	Factor nextFactor;
	/**
	 * Chain pointer to the next power(-s) container attached to this factor
	 * box.
	 */
	Power nextPower;
	/**
	 * Identifies the type of the component held in this factor (-1 while not
	 * yet defined).
	 */
	private int componentType;
	/**
	 * Link to parent tree that contains that factor.
	 */
	private Tree parentTree;

	/**
	 * Standard constructor just creates object.
	 */
	Factor(Tree parent, Term boss, boolean den) {
		parentTree = parent;
		parentTerm = boss;
		isDenominator = den;
		isNegative = false;
		dataBox = new Operand();
		componentType = -1;
	}

	/**
	 * Creates next sibling factor (of appropriate type).
	 */
	Factor createNextFactor(boolean den) {
		nextFactor = new Factor(parentTree, parentTerm, den);
		return nextFactor;
	}

	/**
	 * Creates new power container at the top of the power chain of this
	 * factor.
	 */
	void createNextPower(Tree parent) {
		// The chain runs through each power's base factor, so for x^a^b the new power is attached
		// to b, the factor at the top, never to x directly.
		if (nextPower == null) {
			nextPower = new Power(parent);
		} else {
			Factor target = this;
			while (target.nextPower != null) {
				target = target.nextPower.baseFactor;
			}
			target.nextPower = new Power(parent);
		}
	}

	/**
	 * Moves through nested powers to get the factor at the top of the power
	 * chain.
	 */
	Factor getTopPowerFactor() {
		Factor target = this;
		while (target.nextPower != null) {
			target = target.nextPower.baseFactor;
		}
		return target;
	}

	/**
	 * Checks whether this factor is the first one in its parent term (or has
	 * no parent term).
	 */
	boolean isFirstFactor() {
		// A factor with no parent term counts as first.
		return parentTerm == null || this == parentTerm.baseFactor;
	}

	/**
	 * Boolean check of simplicity of this factor--whether it has single
	 * component or derivative of the component only.
	 */
	boolean isSimple() {
		// Only the links are checked; a negated factor or one with a derivative order can still be
		// simple.
		return (nextLevel == null && nextFactor == null && nextPower == null);
	}

	/**
	 * Helper boolean check of the factor when it contains static value (an
	 * unnamed variable).
	 */
	boolean isStaticValue() {
		// Unnamed variables are the ones built from numeric literals in createOperand.
		return !dataBox.isEmpty() && (dataBox.getComponent() instanceof Variable)
				&& dataBox.getComponent().getName().isEmpty();
	}

	/**
	 * Returns the operand of this factor if it holds a non-negated component
	 * (optionally only a named one), otherwise null.
	 */
	Operand getSimpleComponent(boolean dep) {
		Operand component = null;
		if (!dataBox.isEmpty() && !isNegative) {
			// With dep set, unnamed literal components are skipped; a negated factor yields null
			// either way.
			if (dep) {
				if (!dataBox.getComponent().getName().isEmpty()) {
					component = dataBox;
				}
			} else {
				component = dataBox;
			}
		}
		return component;
	}

	/**
	 * Validates the factor tokens of the factor that it is of valid type or
	 * not.
	 */
	boolean validateFactor(MathUnit mainComponent, boolean used) throws InputParseException {
		boolean member = (dataBox.validateOperand(mainComponent, used));
		if (!dataBox.isEmpty() && member) {
			int t = MathUnit.getComponentTypeKey(dataBox.getComponent());
			// The first successful validation fixes the component type; a later validation that
			// resolves the same name to another type is rejected.
			if (componentType == -1) {
				componentType = t;
			} else if (componentType != t) {
				throw new InputParseException((new ComponentNotFoundException(
						componentType,
						dataBox.getComponent().getName())).toString());
			}
		}
		if (nextLevel != null) {
			member &= nextLevel.validateLevel(mainComponent, used);
		}
		if (nextPower != null) {
			if (dataBox.isRootSquareFunction())
				throw new InputParseException("\"sqrt\" can't be combined with power!");
			// The base value is computed during validation, so a missing component becomes a parse
			// error here. A transpose on a value that is not two-dimensional falls through to the
			// normal validation of the power's base.
			if (member && nextPower.getMatrixModifier() == Power.TRANSPOSE_MATRIX) {
				ArrayData result;
				try {
					if (nextLevel != null) {
						result = nextLevel.computeGenericValue();
					} else {
						result = dataBox.computeGenericValue();
					}
				} catch (ComponentNotFoundException cnf) {
					throw new InputParseException(cnf.toString());
				}
				// transposed matrix: the power's base needs no further validation
				if (result.getDimension() == 2) {
					nextPower.baseFactor.dataBox.getComponent().isValid = true;
					return member;
				}
			}
			member &= nextPower.baseFactor.validateFactor(mainComponent, used);
		}
		return member;
	}

	/**
	 * Creates a factor containing either a sub-equation, number, variable,
	 * function, array, vector, matrix or derivative.
	 */
	void createOperand() throws InputParseException {
		// A type 4 token toggles the sign, so two of them cancel out; any other token is pushed
		// back so the switch below reads it.
		if (Input.getToken().type == Input.MINUS) {
			isNegative = !isNegative;
		} else {
			Input.resetLastToken();
		}
		Token blackBox = Input.getToken();
		switch (blackBox.type) {
		case Input.NUMBER:
			try {
				Variable valueBox = new Variable("");
				valueBox.setVariableValue(Double.valueOf(blackBox.token));
				dataBox.setComponent(valueBox);
			} catch (NumberFormatException e) {
				throw new InputParseException("can't parse \"" + blackBox.token + "\" !");
			}
			break;
		case Input.TEXT:
			verifyNameToken(blackBox.token);
			dataBox.setComponent(new Variable(blackBox.token));
			break;
		case Input.OPEN_PARENTHESIS:
			nextLevel = new Level(parentTree, this);
			try {
				// A bracketed level is expected to end by throwing key 8. Returning normally, or
				// any other key, means the input is malformed.
				nextLevel.parseLevel();
			} catch (InputParseException ipe) {
				if(ipe.getKey() == Input.CLOSE_PARENTHESIS) {
					break;
				} else {
					throw ipe;
				}
			}
			throw new InputParseException(ERR.MISSING_CLOSING_PARENTHESIS);
		case Input.OPEN_ANGLE_BRACKET:
			LinkedList<Variable> vect = Input.readArguments(ARG.VECTOR_DEF_RANGE);
			if (!Input.validateArguments(vect, null))
				throw new InputParseException("Invalid data used for vector definition!");
			Vector newVector = new Vector("");
			newVector.setInitializationList(vect);
			try {
				newVector.setData(ArrayData.createAbstractArray(vect));
			} catch (InvalidArrayContentException e) {
				throw new InputParseException(ERR.BAD_ARRAY_INDEX);
			} catch (ComponentNotFoundException e) {
				throw new InputParseException("Invalid data used for vector definition!");
			}
			dataBox.setComponent(newVector);
			break;
		case Input.OPEN_FIGURE_BRACKET:
			LinkedList<Variable> matr = Input.readArguments(ARG.MATRIX_DEF_RANGE);
			if (!Input.validateArguments(matr, null))
				throw new InputParseException("Invalid data used for matrix definition!");
			Matrix newMatrix = new Matrix("");
			newMatrix.setInitializationList(matr);
			try {
				ArrayData matrixData = ArrayData.createAbstractArray(matr);
				matrixData = ArrayData.convertVectorToMatrix(matrixData);
				newMatrix.setData(matrixData);
			} catch (InvalidArrayContentException e) {
				throw new InputParseException(ERR.BAD_ARRAY_INDEX);
			} catch (ComponentNotFoundException e) {
				throw new InputParseException("Invalid data used for matrix definition!");
			}
			dataBox.setComponent(newMatrix);
			break;
		case Input.FUNCTION_NAME:
			dataBox.setArguments(Input.readArguments(ARG.VARIABLES));
			dataBox.setComponent(new MathFunction(blackBox.token));
			break;
		case Input.ARRAY_NAME:
			dataBox.setArguments(Input.readArguments(ARG.INDEXES));
			dataBox.setComponent(new MathArray(blackBox.token));
			break;
		case Input.FUNCTION_DERIVATIVE:
			dataBox.setComponent(new Variable(blackBox.token));
			dataBox.setDerivativeOrder(blackBox.order);
			break;
		default:
			throw new InputParseException(ERR.BAD_SYNTAX);
		}
	}

	/**
	 * Verifies whether the name token can be used within the input string
	 * (the reserved word "undefined" is rejected).
	 */
	private void verifyNameToken(String token) throws InputParseException {
		if (token.equalsIgnoreCase("undefined"))
			throw new InputParseException("'undefined' has a special meaning and can't be used!");
	}

	/**
	 * Computes the value of this factor: the value of its level or operand,
	 * negated if needed and raised to its power (transposed or inverted in
	 * case of a matrix).
	 */
	public ArrayData computeGenericValue() throws ComponentNotFoundException, InputParseException {
		ArrayData result;
		if (nextLevel != null) {
			result = nextLevel.computeGenericValue();
		} else {
			result = dataBox.computeGenericValue();
		}
		// The tree flags are only ever set, never cleared. An unnamed non-scalar operand is a
		// vector or matrix literal.
		if(result.getDimension() != 0) {
			parentTree.containsNonScalarData = true;
			if(!dataBox.isEmpty() && dataBox.getComponentName().isEmpty()) {
				parentTree.containsAbstractArrays = true;
			}
		}
		if (nextPower != null) {
			switch (result.getDimension()) {
			case 0: {
				ArrayData power = nextPower.computeGenericValue();
				// Only a scalar exponent is allowed, even when the base is scalar.
				if (power.getDimension() != 0) {
					throw new InputParseException("Power must be scalar!");
				}
				result.getData()[0] = Math.pow(result.getData()[0], power.getData()[0]);
			}
				break;
			case 1:
				throw new InputParseException("vector can't be raised to the power");
			case 2:
				// A matrix accepts only the transpose (1) and inverse (2) modifiers; vectors
				// accept no power at all.
				switch (nextPower.getMatrixModifier()) {
				case Power.TRANSPOSE_MATRIX:
					result = ArrayData.transposeMatrix(result);
					break;
				case Power.INVERSE_MATRIX:
					result = ArrayData.inverseMatrix(result);
					break;
				default:
					throw new InputParseException("matrix can't be raised to the power");
				}
				break;
			default:
				throw new InputParseException("Invalid object dimension!");
			}
		}
		// Negation comes after the power, as in the scalar path, so a negated 2 raised to 2 gives
		// -4, not 4.
		if (isNegative) {
			result = ArrayData.scaleData(-1.0, result);
		}
		return result.cloneData();
	}

	/**
	 * Finds the size of the whole factor along the given dimension (1 -
	 * width, 2 - height, 3 - upper height) by querying the operand's size,
	 * or the size of the sub-equation in brackets.
	 */
	public float getSize(int font, int dim) {
		// The dim argument must be 1, 2 or 3, since it indexes this array.
		float[] dimension = new float[3];
		float indexBlockSize;
		float symbolWidth = DataBase.getFontMetrics(1, font);
		float powerBlockSize = 0;
		if (nextPower != null) {
			powerBlockSize += nextPower.getSize(dim);
		}
		if (nextLevel != null) {
			// The power block is added whatever dim is. The two brackets add two symbol widths to
			// the width.
			dimension[dim - 1] = nextLevel.getSize(font, dim) + powerBlockSize;
			if (dim == 1) {
				dimension[0] += 2 * symbolWidth;
				if (isNegative) {
					dimension[0] += symbolWidth;
				}
			}
		} else {
			switch (dim) {
			case 1:
				indexBlockSize = dataBox.getIndexBlockSize(1);
				// The index and the power share the space to the right of the operand, so only the
				// wider of the two counts.
				dimension[0] = dataBox.getSize(font, 1) + Math.max(powerBlockSize, indexBlockSize);
				if (isNegative) {
					dimension[0] += symbolWidth;
				}
				// Each derivative prime takes half a symbol width, which matches the drawing step.
				// Order 2 adds one full symbol width.
				dimension[0] += (symbolWidth / 2.0f) * dataBox.getDerivativeOrder();
				break;
			case 2:
				indexBlockSize = dataBox.getIndexBlockSize(2);
				if (indexBlockSize != 0) {
					// Indices are drawn a quarter of the operand height lower, so that quarter
					// overlaps the operand and is subtracted.
					indexBlockSize -= dataBox.getSize(font, 2) / 4.0f;
				}
				dimension[1] = dataBox.getSize(font, 2) + (powerBlockSize + indexBlockSize);
				break;
			case 3:
				dimension[2] = dataBox.getSize(font, 3) + powerBlockSize;
				break;
			}
		}
		return dimension[dim - 1];
	}

	/**
	 * Internal method that captures complex set of all graphic elements nested
	 * in this factor (notation of the tree starting at this factor node).<br>
	 * 
	 * For a nested subexpression holding on several factors nested in this
	 * Factor, the routine also parses deeper elements and retrieves list of all
	 * components from the lowest tree level. Routine is recursive, thus the
	 * whole List is also generated recursively.
	 */
	LinkedList<GraphicUnit> getFactorPrimitives(int font, float X0, float Yn) {
		LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<>();
		float powerLevel;
		float symbolWidth = DataBase.getFontMetrics(1, font);
		float symbolHeight = DataBase.getFontMetrics(2, font);
		float scale = DataBase.getDisplayScaleFactor();
		float thickness = DataBase.getFontStyleFactor();
		float dy = 2 * scale;
		float X = X0;

		if (nextLevel != null) {
			if (isNegative) {
				graphicPrimitives.add(new GraphicUnit("-", font, X, symbolHeight / 2 + Yn - 1, 101));
				X += symbolWidth;
			}
			float levelHeight = nextLevel.getSize(font, 2);
			float upperHeight = nextLevel.getSize(font, 3);
			// Shifts the bracket so that it spans the level's upper part. For a level height of 30
			// and an upper height of 20, the offset is 15 - 10 = 5.
			float yOffset = (levelHeight / 2 - (levelHeight - upperHeight));
			// A short level uses plain bracket glyphs. A taller one gets drawn brackets stretched
			// to the level height.
			if (levelHeight <= symbolHeight) {
				graphicPrimitives.add(new GraphicUnit("(", font, X, Yn + symbolHeight / 2, 101));
			} else {
				// tall subexpression: draw a scaled left bracket
				graphicPrimitives.add(new GraphicUnit(X, Yn - yOffset + dy, 0.5f * symbolWidth, levelHeight, 1, thickness*scale, 101));
			}
			X += symbolWidth;
			graphicPrimitives.addAll(nextLevel.getLevelPrimitives(font, X, Yn));
			// X now lies past the closing bracket's slot. The glyph is drawn one symbol width
			// back, while the drawn bracket starts at X.
			X += nextLevel.getSize(font, 1) + symbolWidth;
			if (levelHeight <= symbolHeight) {
				graphicPrimitives.add(new GraphicUnit(")", font, X - symbolWidth, Yn + symbolHeight / 2, 101));
			} else {
				graphicPrimitives.add(new GraphicUnit(X, Yn - yOffset + dy, 0.5f * symbolWidth, levelHeight, 2, thickness*scale, 101));
			}
			// The exponent is raised by half the level height for brackets, or by the operand's
			// upper height otherwise.
			powerLevel = Yn - levelHeight / 2;
		} else {
			if (isNegative) {
				graphicPrimitives.add(new GraphicUnit("-", font, X, symbolHeight / 2 + Yn - 1, 101));
				X += symbolWidth;
			}
			graphicPrimitives.addAll(dataBox.getPrimitives(font, X, Yn));
			X += dataBox.getSize(font, 1);
			for (int i = 0; i < dataBox.getDerivativeOrder(); i++) {
				graphicPrimitives.add(new GraphicUnit("'", font, X, Yn + symbolHeight / 2, 101));
				X += symbolWidth / 2;
			}
			graphicPrimitives
					.addAll(dataBox.getIndexPrimitives(X, (dataBox.getSize(font, 2) / 4.0f) + Yn));
			powerLevel = Yn - dataBox.getSize(font, 3);
		}
		if (nextPower != null) {
			graphicPrimitives.addAll(nextPower.getPowerPrimitives(X, powerLevel));
		}
		return graphicPrimitives;
	}

}
