/*
 * Abstract base that every component and expression unit extends. It keeps the unit's identity (ID
 * and name), the three stored input-line strings, validity flags and a reusable list of graphic
 * primitives. It also declares the contract subclasses fill in for storing trees, evaluating,
 * sizing, drawing, validating and assigning. getComponentTypeKey maps a concrete class to one of
 * the integer client-type keys, and the INPUT_LINE constants pick which stored line getInputLine
 * returns.
 */
package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.components.ode.Ode;
import com.jalrero.dysolve.core.components.ode.OdeBlock;
import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

/**
 * Base abstract class for all DysolveLib units, which can appear in components definitions or
 * in code expressions. 
 *
 */
public abstract class MathUnit {
	
	// ------------------------------------------------------------------------------------------------------
	// CLIENT TYPES
	// used to define the type of the Component client
	// ------------------------------------------------------------------------------------------------------
	public static final int EXPRESSION = 0;
	public static final int VARIABLE = 1;
	public static final int FUNCTION = 2;
	public static final int VECTOR = 3;
	public static final int MATRIX = 4;
	public static final int ARRAY = 5;
	public static final int FOR_LOOP = 6;
	public static final int WHILE_LOOP = 7;
	public static final int IF_BLOCK = 8;
	public static final int ODE = 9;
	public static final int ODE_BLOCK = 10;
	public static final int ELSE_BLOCK = 11;
	// Universal Client type, in case it must be the same as its MathUnit
	public static final int COMPONENT = 12;
	
	/**
	 * Checks run in the listed order and the first instanceof match wins; null or any unlisted
	 * type falls through to -101.
	 */
	public static int getComponentTypeKey (Object component) {
		
		if (component instanceof Expression) {
			return EXPRESSION;
		}
		else if (component instanceof Variable) {
			return VARIABLE;
		}
		else if (component instanceof MathFunction) {
			return FUNCTION;
		}
		else if (component instanceof Vector) {
			return VECTOR;
		}
		else if (component instanceof Matrix) {
			return MATRIX;
		}
		else if (component instanceof MathArray) {
			return ARRAY;
		}
		else if (component instanceof ForLoop) {
			return FOR_LOOP;
		}
		else if (component instanceof WhileLoop) {
			return WHILE_LOOP;
		}
		else if (component instanceof IfBlock) {
			return IF_BLOCK;
		}
		else if (component instanceof Ode) {
			return ODE;
		}
		else if (component instanceof OdeBlock) {
			return ODE_BLOCK;
		}
		else if (component instanceof ElseBlock) {
			return ELSE_BLOCK;
		}
		else {
			// -101 lies outside 0..12, the range of the client-type constants, so an unknown type
			// cannot be mistaken for a real key.
			return -101;
		}
					
	}
	
	// ------------------------------------------------------------------------------------------------------
	// INSIDE COMPONENT LINE INDICATOR
	// used to define what part of an input line will be manipulated
	// ------------------------------------------------------------------------------------------------------
	public static final int INPUT_LINE_ALL = 1;
	/**
	 * These 1-based selectors are mapped by getInputLine to indices 0, 1 and 2 of inputLines.
	 */
	public static final int INPUT_LINE_L_VALUE = 2;
	public static final int INPUT_LINE_R_VALUE = 3;
	
	
	// members
	private int ID;
	private String name;
	private String[] inputLines;
	/**
	 * Width and height scratch array that subclasses allocate; MathFunction rewrites both entries
	 * on each getComponentSize call, and its multi-tree drawing reads index 1 as the block height.
	 */
	protected float[] cmpDimension;
	private boolean isPredefined;
	public boolean isValidated;
	/**
	 * Starts false; MathFunction sets it while validating or assigning, throws on evaluation while
	 * it is false, and draws with a different color code.
	 */
	public boolean isValid;
	// this Array Reference is used to hold the Graphic Primitives of the  
	// Component which will be shown in the user workspace.
	protected LinkedList<GraphicUnit> cmpGraphicPrimitives;
	
	
	// construct
	public MathUnit() {
		
		// -1 marks a unit that has not yet been given an ID through setID.
		this.ID = -1;
		this.name = "";
		this.isPredefined = false;
		this.isValid = false;
		this.cmpGraphicPrimitives = new LinkedList<GraphicUnit>();
	}
	
	
	// getters and setters
	public void setID(int ID) {
		this.ID = ID;
	}
	
	public int getID() {
		return this.ID;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setInputLines(String[] lines) {
		this.inputLines = lines;
	}
	
	public String getInputLine(int type) {
		
		String line;
		
		// A stored array that is null or not exactly three entries long gives an empty string for
		// every selector; for example, a two-element array returns "" even for INPUT_LINE_ALL.
		if (this.inputLines == null || this.inputLines.length != 3) {
			line = "";
		}
		else {
			
			switch (type) {
			
				case INPUT_LINE_ALL:
					line = this.inputLines[0];
					break;
				case INPUT_LINE_L_VALUE:
					line = this.inputLines[1];
					break;
				case INPUT_LINE_R_VALUE:
					line = this.inputLines[2];
					break;
				default:
					line = "";
			}
		}
		
		return line;
	}
	
	public boolean isPredefined() {
		return this.isPredefined;
	}
	
	
	public void setPredefined(boolean isPredefined) {
		this.isPredefined = isPredefined;
	}
	
	/**
	 * In MathFunction, earlier trees are kept only when both the last stored tree and the new one
	 * carry a condition; otherwise the body is replaced.
	 */
	public abstract void addTree(Tree tree);
	
	public abstract LinkedList<Tree> getTree();
	
	public abstract void setTree(LinkedList<Tree> treeList);
	
	public abstract boolean isEmpty();
	
	public abstract int getNumOfArguments();
	
	public abstract MathUnit getComponent(String name, int ID);
	
	public abstract LinkedList<GraphicUnit> getComponentPrimitives();
	
	public abstract float getComponentSize(int dim);
	
	public abstract LinkedList<GraphicUnit> getInstancePrimitives(int fontType, LinkedList<Variable> L, float x, float y);
	
	public abstract float getInstanceSize(int fontType, LinkedList<Variable> L, int dim);
	
	/**
	 * L is matched by position to the unit's own arguments; MathFunction throws when the two lists
	 * differ in length.
	 */
	public abstract double computeScalarValue(LinkedList<Variable> L) throws ComponentNotFoundException, InputParseException;
	
	public abstract ArrayData computeGenericValue(LinkedList<Variable> L) throws ComponentNotFoundException, InputParseException;
	
	public abstract void validateComponent() throws InputParseException;
	
	/**
	 * May return a unit other than this: MathFunction hands back the Function stored under the
	 * same name and throws on a self-recursive call.
	 */
	public abstract MathUnit validateInstance(MathUnit clientComponent, int type, boolean force) throws InputParseException;
	
	/**
	 * MathFunction returns this when it becomes the new definition, or null when the tree was
	 * merged into an existing stored MathFunction.
	 */
	public abstract MathUnit setValue(Action directive, Tree rValue) throws ComponentNotFoundException, InputParseException;
	
}
