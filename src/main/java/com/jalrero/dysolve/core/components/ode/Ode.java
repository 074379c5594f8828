/*
 * Holds one equation of an ODE block: a name, an order, and a right-hand value owned by the parent
 * statement. The order sets how many unknowns the equation adds. Each unknown is a Variable named
 * after the equation, and the solver fills these in before it evaluates the right value. setValue
 * either hands this object to the enclosing OdeBlock or, when the block already has that name,
 * updates the existing equation instead. Sizing and drawing share one layout: the name, one prime
 * per order, " = ", then the right value.
 */
package com.jalrero.dysolve.core.components.ode;

import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.Statement;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

public class Ode extends MathUnit {
	
	/**
	 * Order of ODE
	 */
	private int Order;
	
	/**
	 * Parent statement of math unit
	 */
	private Statement ParentSt;
	
	/**
	 * List of functions in equation.
	   Each function is a Variable object.
	 */
	private LinkedList<Variable> FunctionList;
	
	/**
	 * setName must run before setEquationOrder, because the function variables created there take
	 * the equation's name; cmpDimension holds the width and height filled in by getInstanceSize.
	 */
	public Ode(Statement pSt, String fName, int n) {
		ParentSt = pSt;
		setName(fName);
		FunctionList = new LinkedList<Variable>();
		setEquationOrder(n);
		cmpDimension = new float[2];
	}

	@Override
	public LinkedList<Tree> getTree() {
		return null;
	}

	@Override
	public void setTree(LinkedList<Tree> tL) {
	}

	@Override
	public void addTree(Tree tr) {
	}

	@Override
	public boolean isEmpty() {
		return FunctionList.isEmpty();
	}

	/**
	 * The order doubles as the argument count: an order-2 equation contributes two unknowns (the
	 * function and its first derivative), and OdeBlock sums these counts over its equations.
	 */
	@Override
	public int getNumOfArguments() {
		return Order;
	}

	@Override
	public MathUnit getComponent(String name, int ID) {
		MathUnit m = null;
		// Only a matching name is looked up; an ID outside 0..Order-1, including -1, ends in the
		// caught exception and yields null.
		if (getName().equals(name)) {
			try {
				m = FunctionList.get(ID);
			} catch (IndexOutOfBoundsException e) {}
		}
		return m;
	}

	@Override
	public double computeScalarValue(LinkedList<Variable> argList)
			throws ComponentNotFoundException, InputParseException {
		// argList is ignored; the result is the parent statement's right value, evaluated with
		// whatever values the base and function variables currently hold, which OdeSolveR sets
		// before each call.
		return ParentSt.getRightValue().computeScalarValue();
	}

	@Override
	public ArrayData computeGenericValue(LinkedList<Variable> argList)
			throws ComponentNotFoundException, InputParseException {
		return null;
	}

	@Override
	public float getComponentSize(int dimension) {
		return 0;
	}

	@Override
	public float getInstanceSize(int sz, LinkedList<Variable> argList,
			int dimension) {
		cmpDimension[1] = 0;
		cmpDimension[0] = 0;
		float w = DataBase.getFontMetrics(1, 1);
		float h = DataBase.getFontMetrics(2, 1);
		//name
		cmpDimension[0] += (getName().length()+3)*w;
		for (int i = 0; i < Order; i++) {
			cmpDimension[0] += w/2;
		}
		cmpDimension[1] = h;
		//rValue size
		cmpDimension[0] += ParentSt.getRightValue().getSize(1, 1);
		cmpDimension[1] = Math.max(cmpDimension[1], ParentSt.getRightValue().getSize(1, 2));
		return cmpDimension[dimension-1];
	}

	@Override
	public LinkedList<GraphicUnit> getComponentPrimitives() {
		cmpGraphicPrimitives.clear();
		return cmpGraphicPrimitives;
	}

	@Override
	public LinkedList<GraphicUnit> getInstancePrimitives(int sz,
			LinkedList<Variable> argList, float xLeft, float yTop) {
		cmpGraphicPrimitives.clear();
		float w = DataBase.getFontMetrics(1, 1);
		float h = DataBase.getFontMetrics(2, 1);
		float x = xLeft;
		float y = yTop + ParentSt.getRightValue().getSize(1, 3);
		//name
		cmpGraphicPrimitives.add(new GraphicUnit(getName(), 1, x, y+h/2, 101));
		// Advances match getInstanceSize: a full character width per name letter, half a width per
		// prime and three widths for " = ".
		x += getName().length()*w;
		for (int i = 0; i < Order; i++) {
			cmpGraphicPrimitives.add(new GraphicUnit("'", 1, x, y+h/2, 101));
			x += w/2;
		}
		cmpGraphicPrimitives.add(new GraphicUnit(" = ", 1, x, y+h/2, 101));
		x += 3*w;
		//rValue
		cmpGraphicPrimitives.addAll(ParentSt.getRightValue().getPrimitives(1, x, y));
		return cmpGraphicPrimitives;
	}

	@Override
	public void validateComponent() throws InputParseException {
	}

	@Override
	public MathUnit validateInstance(MathUnit cC, int cT, boolean isStructValid)
			throws InputParseException {
		return null;
	}

	@Override
	public MathUnit setValue(Action directive, Tree rV)
			throws ComponentNotFoundException, InputParseException {
		MathUnit newOde = this;
		directive.setAction(10);
		if (directive.getClientComponent(this) instanceof OdeBlock) {
			MathUnit existingOde = directive.getClientComponent(this).getComponent(getName(), -1);
			// Redefining an equation the block already holds rebuilds that equation's function
			// list for the new order and replaces its right value; returning null keeps OdeBlock
			// from appending a second statement.
			if (existingOde != null) {
				((Ode)existingOde).setEquationOrder(getEquationOrder());
				((Ode)existingOde).ParentSt.replaceRightValue(rV);
				newOde = null;
			} else {
				directive.targetComponent = this;
			}
		} else {
			throw new InputParseException("ODE must be defined inside ODE-block!");
		}
		return newOde;
	}
	
	/**
	 * Sets the order of equation and
	   updates FunctionList accordingly.
	   All functions in FunctionList are valid.
	 * @param n equation order
	 */
	private void setEquationOrder(int n) {
		Order = n;
		// Clearing first makes repeated calls replace the list rather than extend it; an n of zero
		// or less leaves it empty, which isEmpty then reports.
		FunctionList.clear();
		for (int i = 0; i < n; i++) {
			FunctionList.addLast(new Variable(getName()));
			FunctionList.getLast().isValid = true;
		}
	}
	
	/**
	 * 
	 * @return ode equation order
	 */
	int getEquationOrder() {
		return Order;
	}
	
	/**
	 * 
	 * @return list of equation functions
	 */
	LinkedList<Variable> getFunctions() {
		return FunctionList;
	}

}
