/*
 * Groups ODEs under a block name and an independent variable, both read from the block's control
 * data, and stores each equation as a statement in actionList. While the block is active, each
 * input line becomes a statement. A new equation is appended, a redefinition updates the existing
 * one in place, and code 107 returns control to the parent block. Lookups by name reach a whole
 * equation, one of its function variables, or the base variable. computeBlock does no work here;
 * OdeSolveR solves the block through the package-level getters.
 */
package com.jalrero.dysolve.core.components.ode;

import com.jalrero.dysolve.core.components.Block;
import com.jalrero.dysolve.core.components.CMD;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.Statement;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Input;
import com.jalrero.dysolve.core.parser.Tree;

import java.io.IOException;
import java.util.LinkedList;

public class OdeBlock extends Block {
	
	/**
	 * Independent variable ( e.g. time t )
	 */
	private Variable baseVariable;
	
	public OdeBlock(Statement pSt) {
		super(pSt);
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
		return actionList.isEmpty();
	}

	/**
	 * Total unknowns across all equations: orders 2 and 1 give 3, which is also the row count of
	 * the solver's table and the required length of its initial-condition vector.
	 */
	@Override
	public int getNumOfArguments() {
		int n = 0;
		for (Statement s: actionList) {
			n += s.getTarget().getNumOfArguments();
		}
		return n;
	}

	@Override
	public MathUnit getComponent(String name, int ID) {
		MathUnit m = null;
		// ID -1 asks for a whole equation by name and never touches the base variable; any other
		// ID first checks the base variable, which answers only to ID 0, so ID 1 with its name
		// yields null.
		if (ID == -1 || !baseVariable.getName().equals(name)) {
			for (Statement s: actionList) {
				if (s.getTarget().getName().equals(name)) {
					// The first statement whose target has this name wins; any ID other than -1 is
					// passed on to the Ode, which returns that function variable or null.
					m = ID == -1 ? s.getTarget() : s.getTarget().getComponent(name, ID);
					break;
				}
			}
		} else {
			if (ID == 0) {
				m = baseVariable;
			}
		}
		return m;
	}

	@Override
	public int computeBlock() {
		return CMD.BLOCK_FINISHED;
	}

	@Override
	public void verifyBlockControlData() throws IllegalAccessException,
			InstantiationException, ComponentNotFoundException,
			InputParseException {
		// Control data must be exactly two names followed by end of input: the block name, then
		// the independent variable; both must be non-empty.
		LinkedList<Variable> argL = Input.readArguments(1);
		if (argL.size() != 2) {
			throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
		}
		if (Input.getToken().type != Input.END_OF_STRING) {
			throw new InputParseException(ERR.BAD_SYNTAX);
		}
		setName(argL.get(0).getName());
		baseVariable = new Variable(argL.get(1).getName());
		baseVariable.isValid = true;
		if (getName().isEmpty() || baseVariable.getName().isEmpty()) {
			throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
		}
	}

	@Override
	public float getComponentSize(int dimension) {
		cmpDimension[1] = 0;
		cmpDimension[0] = 0;
		float w = DataBase.getFontMetrics(1, 1);
		float h = DataBase.getFontMetrics(2, 1);
		float sc = DataBase.getDisplayScaleFactor();
		
		//scheme boundary rectangle
		cmpDimension[0] = (getName().length()+7+baseVariable.getName().length())*w;
		cmpDimension[1] = h;
		
		//body
		cmpDimension[0] = Math.max(cmpDimension[0], getBodySize(1)+3*w);
		cmpDimension[1] += getBodySize(2)+10*sc;
		
		return cmpDimension[dimension-1];
	}

	@Override
	public float getInstanceSize(int sz, LinkedList<Variable> argList,
			int dimension) {
		float w = DataBase.getFontMetrics(1, sz);
		float h = DataBase.getFontMetrics(2, sz);
		switch (dimension) {
		// Dimension 1 is the name's width, 2 a full text height, 3 half of it, and anything else
		// 0.
		case 3:
			h = h/2;
			break;
		case 1:
			h = w*getName().length();
			break;
		case 2:
			break;
		default:
			h = 0;
		}
		return h;
	}

	@Override
	public LinkedList<GraphicUnit> getComponentPrimitives() {
		cmpGraphicPrimitives.clear();
		float w = DataBase.getFontMetrics(1, 1);
		float h = DataBase.getFontMetrics(2, 1);
		float sc = DataBase.getDisplayScaleFactor();
		//title
		cmpGraphicPrimitives.add(new GraphicUnit("ode: "+getName()+", "+baseVariable.getName(), 1, xOffset, yOffset+h, 101));
		//content
		cmpGraphicPrimitives.addAll(getBodyPrimitives(h+10*sc));
		//boundary
		float yEnd = getComponentSize(2);
		cmpGraphicPrimitives.add(
				new GraphicUnit(xOffset, yOffset+h+4*sc, 
						xOffset+(getName().length()+7+baseVariable.getName().length())*w, yOffset+h+4*sc, 1*sc, 
						102));
		cmpGraphicPrimitives.add(
				new GraphicUnit(xOffset, yOffset+h+4*sc, 
						xOffset, yOffset+(yEnd), 1*sc, 
						102));
		// The short closing tick at the bottom is drawn only when this block is not the active
		// one.
		if (DataBase.activeBlock != this) {
			cmpGraphicPrimitives.add(
					new GraphicUnit(xOffset, yOffset+yEnd, 
							xOffset+10*sc, yOffset+yEnd, 1*sc, 
							102));
		}
		return cmpGraphicPrimitives;
	}

	@Override
	public LinkedList<GraphicUnit> getInstancePrimitives(int sz,
			LinkedList<Variable> argList, float xLeft, float yTop) {
		LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<GraphicUnit>();
		float h = DataBase.getFontMetrics(2, sz);
		int c = 101;
		// The name's style code changes from 101 to 108 when the block is not valid.
		if (!isValid) {
			c = 108;
		}
		graphicPrimitives.add(new GraphicUnit(getName(), sz, xLeft, yTop+h/2, c));
		return graphicPrimitives;
	}

	@Override
	public void validateComponent() throws InputParseException {
		// isValid starts true for each pass, then every equation's right value is validated
		// against this block.
		isValid = true;
		for (Statement s: actionList) {
			s.getRightValue().validate(this);
		}
	}
	
	/**
	 * 
	 * @return independent variable
	 */
	Variable getBaseVariable() {
		return baseVariable;
	}
	
	/**
	 * 
	 * @return simple equations list
	 */
	LinkedList<Statement> getEquations() {
		return actionList;
	}

	@Override
	public MathUnit processUserInput(String uIn) throws IOException,
			IllegalAccessException, InstantiationException,
			ComponentNotFoundException, InputParseException 
	{
		MathUnit newObject = null;
		Statement currTask = new Statement(this);
		// The statement is added to history before parsing, so it is recorded even if
		// processUserInput throws.
		DataBase.addActionToHistory(currTask);
		newObject = currTask.processUserInput(uIn);
		switch (currTask.getActionCode()) {
		case 10:
			// A null result, which Ode.setValue returns for a redefinition, appends nothing.
			if (newObject != null) {
				actionList.addLast(currTask);
			}
			break;
		case 107:
			DataBase.activeBlock = parentSt.parentBlock;
			break;
		default:
			// Any other statement is rejected; the method itself always returns null.
			throw new InputParseException(ERR.BAD_ODE_CONTENT);
		}
		return null;
	}

}
