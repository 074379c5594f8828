package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

public class MathFunction extends Function {
	
	// members
	private LinkedList<Tree> treeList;
	private LinkedList<Variable> argumentList;
	
	// construct
	public MathFunction(String name) {
		
		this.setName(name);
		this.treeList = new LinkedList<Tree>();
		this.argumentList = new LinkedList<Variable>();
		this.cmpDimension = new float[2];
		
	}
	
	
	// getters and setters
	@Override
	public LinkedList<Tree> getTree() {
		return this.treeList;
	}
	
	@Override
	public void setTree(LinkedList<Tree> treeList) {
		this.treeList.clear();
		this.treeList.addAll(treeList);
	}
	
	@Override
	public void addTree(Tree tree) {
		
		// check if it is possible and necessary to overwrite the function body
		if (!this.treeList.isEmpty() && (!this.treeList.getLast().withCondition() || !tree.withCondition())) {
			// A tree without a condition, or one following an unconditional tree, discards every
			// earlier branch.
			this.treeList.clear();
		}
		// finally...
		this.treeList.add(tree);
	}
	
	@Override
	public boolean isEmpty() {
		return this.treeList.isEmpty();
	}
	
	public int getNumOfArguments() {
		return this.argumentList.size();
	}

	@Override
	public MathUnit getComponent(String name, int ID) {
		
		if (argumentList.isEmpty()) {
			return null;
		}
		
		// The first argument whose name matches is returned; ID is not used.
		for (Variable argument : argumentList) {
			if (argument.getName().equals(name)) {
				return argument;
			}
		}
		
		return null;
		
	}
	
	@Override
	public double computeScalarValue(LinkedList<Variable> initList) throws ComponentNotFoundException, InputParseException {
		
		double result;
		
		// check if it is valid
		if (!this.isValid) {
			throw new ComponentNotFoundException(2, this.getName());
		}
		
		// prepare arguments
		this.initArguments(initList);
		
		// compute
		result = this.computeTreeScalar();
		
		return result;
	}

	@Override
	public ArrayData computeGenericValue(LinkedList<Variable> initList) throws ComponentNotFoundException, InputParseException {
		
		ArrayData data;
		
		// check if it is valid
		if (!this.isValid) {
			throw new ComponentNotFoundException(2, this.getName());
		}
		
		// collect the vector inputs among the arguments
		LinkedList<Vector> inputVectors = Array.getInputVectors(initList, false);
		
		// process
		switch (inputVectors.size()) {
		
			// Cases 1 and 2 take the same path; zero vectors or more than two fall to the scalar
			// branch.
			case 1:
				// prepare arguments
				this.initArguments(initList);
				// use specific computeTree for Vector input
				data = this.computeTreeGeneric(inputVectors);
				break;
				
			case 2:
				// prepare arguments
				this.initArguments(initList);
				// use specific computeTree for Vector input
				data = this.computeTreeGeneric(inputVectors);
				break;
				
			default:
				// make a 0-D array filled with scalar
				int size[] = new int[0];
				double[] scalarData = new double[1];
				scalarData[0] = this.computeScalarValue(initList);
				data = new ArrayData(size, scalarData);
		}

		return data;
	}
	
	private double computeTreeScalar() throws ComponentNotFoundException, InputParseException {
		
		double result;
		
		if (this.treeList.isEmpty()) {
			// An empty body yields NaN and leaves the arguments untouched.
			result = Double.NaN;
		}
		else {
			result = 0;
			ArrayData data;
			// The values of all body trees are added, so a single tree gives its own value.
			for (Tree tree : this.treeList) {
				if (tree.containsNonScalarData) {
					data = tree.computeGenericValue();
					// A tree holding non-scalar data may still be used only if it reduces to
					// dimension 0.
					if (data.getDimension() != 0) {
						throw new InputParseException("variable is not scalar!");
					}
					result = result + data.getData()[0];
				}
				else {
					result = result + tree.computeScalarValue();
				}
			}
			// reset arguments to 0
			this.resetArguments();
		}
		return result;
	}
	
	private ArrayData computeTreeGeneric(LinkedList<Vector> vectorList) throws ComponentNotFoundException, InputParseException {
		
		ArrayData result = null;
		
		if (!this.treeList.isEmpty()) {
			// initialize the result by adding an empty tree
			Tree nullTree = new Tree();
			Variable nullVariable = new Variable("");
			nullVariable.isValid = true;
			nullTree.setSpecificContent(nullVariable, null);
			// Starts the sum from a tree holding only an empty-named valid Variable, so the result
			// is built on vectorList before any body tree is added. Returns null when the body is
			// empty.
			result = ArrayData.createAbstractArray(nullTree, vectorList);
			
			ArrayData currentResult;
			for (Tree tree : this.treeList) {
				currentResult = ArrayData.createAbstractArray(tree, vectorList);
				result = ArrayData.computeGenericSum(result, currentResult);
			}
			// reset arguments to 0
			this.resetArguments();
		}
		return result;
	}
	
	/**
	 * method assign values of InitList to correspondent arguments 
	 * @param InitList : LinkedList of arguments
	 * @throws InputParseException 
	 */
	private void initArguments(LinkedList<Variable> InitList) throws InputParseException {
		
		// The argument count must match exactly; a mismatch or a null entry is reported as error
		// -108.
		if (this.argumentList.size() != InitList.size()) {
			
			throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
		}
		
		for (int i = 0; i < this.argumentList.size(); i++) {
			
			try {
				this.argumentList.get(i).setTree(InitList.get(i).getTree());
			}
			catch (NullPointerException npe) {
				
				throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
			}
			// compute the aligned variables and set their values as arguments
			if (this.argumentList.get(i).isEmpty()) {
				try {
					this.argumentList.get(i).setVariableValue(InitList.get(i).computeVariable());
				}
				catch (ComponentNotFoundException cnfe) {
					this.argumentList.get(i).setVariableValue(0);
				}
			}
		}
	}
	
	/** 
	 * method reset all arguments to default empty Tree and scalar value 0
	 * in order to prevent using assigned values somewhere else
	 */
	private void resetArguments() {
		
		// clear the tree and value of every argument Variable
		for (Variable argument : this.argumentList) {
			
			argument.getTree().clear();
			argument.setVariableValue(0);
		}
	}

	@Override
	public float getComponentSize(int dim) {
		
		// return parameters
		float result = 0;
		
		if (this.treeList.isEmpty()) {
			// no primitives added
			return result;
		}
		
		float symbolWidth = DataBase.getFontMetrics(1, 1);
		float symbolHeight = DataBase.getFontMetrics(2, 1);
		float scale = DataBase.getDisplayScaleFactor();
		
		// reset Dimension fields
		this.cmpDimension[0] = 0;
		this.cmpDimension[1] = symbolHeight;
		
		// begin with appending basic definition at the top of Component
		this.cmpDimension[0] = this.cmpDimension[0] + (this.getName().length() + 4) * symbolWidth;
		for (Variable argument : this.argumentList) {
			this.cmpDimension[0] = this.cmpDimension[0] + (argument.getName().length() + 1) * symbolWidth;
		}
		
		// block size
		float blockWidth = 0;
		float blockHeight = 0;
		for (Tree tree : this.treeList) {
			// block with depends on the longest Tree
			blockWidth = Math.max(blockWidth, tree.getSize(1, 7));
			// Each tree adds its height plus a 10*scale gap; the gap after the last tree is
			// removed below.
			blockHeight = blockHeight + tree.getSize(1, 8) + 10 * scale;
		}
		// the list boarders take additional 1 letter on each side
		if (this.treeList.size() != 1) {
			blockWidth = blockWidth + 2*symbolWidth;
		}
		// there was superfluous y-padding
		blockHeight = blockHeight - 10 * scale;
		
		// finally - increase the total size
		this.cmpDimension[0] = this.cmpDimension[0] + blockWidth;
		this.cmpDimension[1] = Math.max(this.cmpDimension[1], blockHeight);
		
		// finally select the output argument
		result = this.cmpDimension[dim-1];
		
		return result;
	}

	@Override
	public float getInstanceSize(int fontType, LinkedList<Variable> argumentList, int dim) {

		// return parameters in order width / height / center
		float[] dimension = new float[3];
		
		// symbol metrics of the given font
		float symbolWidth = DataBase.getFontMetrics(1, fontType);
		float symbolHeight = DataBase.getFontMetrics(2, fontType);
		
		// width includes name plus space
		dimension[0] = (this.getName().length() + 1) * symbolWidth;
		// height equals letter - height
		dimension[1] = symbolHeight;
		// center equals half symbol height (used to align brackets and multi line operators)
		dimension[2] = symbolHeight / 2.0f;
		
		// arguments
		float upperHeight = 0;
		float lowerHeight = 0;
		float height2;
		float height3;
		Tree tree;
		for (Variable argument : argumentList) {
			
			// one argument component defines the vertical size
			tree = argument.getTree().getFirst();
			dimension[0] = dimension[0] + tree.getSize(fontType, 1) + symbolWidth;
			
			// vertical size fraction displacement
			height2 = tree.getSize(fontType, 2);
			height3 = tree.getSize(fontType, 3);
			upperHeight = Math.max(upperHeight, height3);
			// The block is as tall as the highest part above the center plus the deepest part
			// below it among the arguments.
			lowerHeight = Math.max(lowerHeight, height2 - height3);
		}
		
		// include blocks into total height
		dimension[1] = Math.max(dimension[1], upperHeight + lowerHeight);
		dimension[2] = Math.max(dimension[2], upperHeight);
		
		// dim is 1-based: 1 width, 2 height, 3 center.
		return dimension[dim-1];
	}

	@Override
	public LinkedList<GraphicUnit> getComponentPrimitives() {
		
		this.cmpGraphicPrimitives.clear();
		
		if (this.isPredefined()) {
			
			return this.cmpGraphicPrimitives;
		}
		
		// primitives will be generated only if TreeList is not empty
		// else it will be NOT DEFINED
		if (this.treeList.isEmpty()) {
			return this.cmpGraphicPrimitives;
		}
		
		// this part is very dependent on the Size computation.
		// create variables
		float x0 = 0;
		float y0;
		float symbolWidth = DataBase.getFontMetrics(1, 1);
		float symbolHeight = DataBase.getFontMetrics(2, 1);
		float scale = DataBase.getDisplayScaleFactor();
		
		// initialize with name, stuff and members.
		y0 = 0;
		
		// define the vertical offset of the main definition line
		if (this.treeList.size() == 1) {
			
			y0 = y0 + this.treeList.getFirst().getSize(1, 9);
		}
		else {
			// This call refreshes cmpDimension, which the left bar below reads for its height, so
			// it must run before the bar is drawn.
			y0 = y0 + this.getComponentSize(2) / 2;
		}
		
		// choose color depending on validity
		int color;
		if (this.isValid) {
			color = 103;
		}
		else {
			color = 108;
		}
		
		this.cmpGraphicPrimitives.add(new GraphicUnit(this.getName() + "(", 1, x0, y0 + symbolHeight / 2, color));
		// append name and open bracket
		x0 = x0 + (this.getName().length() + 1) * symbolWidth;
		
		// loop over argument list
		String sign;
		for (Variable argument : this.argumentList) {
			
			this.cmpGraphicPrimitives.add(new GraphicUnit(argument.getName(), 1, x0, y0 + symbolHeight / 2, 103));
			// append argument name
			x0 = x0 + argument.getName().length() * symbolWidth;
			
			// choose a , or ) - sign
			if (argument == this.argumentList.getLast()) {
				
				sign = ")";
			}
			else {
				sign = ",";
			}
			this.cmpGraphicPrimitives.add(new GraphicUnit(sign, 1, x0, y0 + symbolHeight / 2, 103));
			// append comma or close bracket
			x0 = x0 + symbolWidth;
		}
		// append assignment symbol
		this.cmpGraphicPrimitives.add(new GraphicUnit(" = ", 1, x0, y0 + symbolHeight / 2 - 1, 101));
		x0 = x0 + 3 * symbolWidth;
		
		// append block of trees
		if (this.treeList.size() == 1) {
			
			this.cmpGraphicPrimitives.addAll(this.treeList.getFirst().getPrimitives(1, x0, y0));
		}
		else {
			
			// left bar appears only in case of multiple trees
			this.cmpGraphicPrimitives.add(new GraphicUnit(x0, 2, x0, 2 + this.cmpDimension[1], 2 * scale, 101));
			// additional x-shift
			x0 = x0 + 2 * symbolWidth;
			// next trees
			float yPadding = 0;
			for (Tree tree : this.treeList) {
				
				this.cmpGraphicPrimitives.addAll(tree.getPrimitives(1, x0, yPadding + tree.getSize(1, 9)));
				yPadding = yPadding + tree.getSize(1, 8) + 10 * scale;
			}
		}

		return this.cmpGraphicPrimitives;
	}

	@Override
	public LinkedList<GraphicUnit> getInstancePrimitives(int fontType, LinkedList<Variable> argumentList, float X0, float Yn) {

		LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<GraphicUnit>();		
		
		// symbol metrics of the given font
		float symbolWidth = DataBase.getFontMetrics(1, fontType);
		float symbolHeight = DataBase.getFontMetrics(2, fontType);
		float scale = DataBase.getDisplayScaleFactor();
		float thickness = DataBase.getFontStyleFactor();
		float dy = 1 * scale;

		// color choice
		int color;
		if (this.isValid) {
			color = 101;
		}
		else {
			color = 108;
		}
		
		// name
		graphicPrimitives.add(new GraphicUnit(this.getName(), fontType, X0, Yn + symbolHeight / 2, color));
		float x0 = X0 + this.getName().length() * symbolWidth;
		
		// opening bracket
		float blockHeight = this.getInstanceSize(fontType, argumentList, 2);
		float upperHeight = this.getInstanceSize(fontType, argumentList, 3);
		// Equals upperHeight - blockHeight/2: a block 30 high with an upper part of 20 is shifted
		// by 5.
		float yShift = blockHeight / 2 - (blockHeight - upperHeight);
		
		// A block no taller than one letter uses the "(" glyph; taller blocks get a drawn bracket
		// spanning blockHeight.
		if (blockHeight <= symbolHeight) {
			graphicPrimitives.add(new GraphicUnit("(", fontType, x0, Yn + symbolHeight / 2, 101));
		}
		else {
			graphicPrimitives.add(new GraphicUnit(x0, Yn - yShift + dy, 0.5f * symbolWidth, blockHeight, 1, thickness * scale, 101));
		}
		x0 = x0 + symbolWidth;
		
		Tree tree;
		float x1;
		for (Variable argument : argumentList) {
			
			// get the argument as arg without condition
			tree = argument.getTree().getFirst();
			// append the first argument
			graphicPrimitives.addAll(tree.getPrimitives(fontType, x0, Yn));
			x1 = x0 + tree.getSize(fontType, 1);
			
			// try to append comma
			if (argument != argumentList.getLast()) {
				graphicPrimitives.add(new GraphicUnit(",", fontType, x1, Yn + symbolHeight / 2, 101));
			}
			x0 = x1 + symbolWidth;
		}
		
		// try to append closing bracket
		if (blockHeight <= symbolHeight) {
			// After the loop x0 is one symbol past the last argument, so the text ")" is drawn
			// back at the slot kept for it.
			graphicPrimitives.add(new GraphicUnit(")", fontType, x0 - symbolWidth, Yn + symbolHeight / 2, 101));
		}
		else {
			graphicPrimitives.add(new GraphicUnit(x0, Yn - yShift + dy, 0.5f * symbolWidth, blockHeight, 2, thickness * scale, 101));
		}
		
		return graphicPrimitives;
	}

	
	@Override
	public void validateComponent() throws InputParseException {
		
		this.isValid = true;
		for (Tree tree : this.treeList) {
			tree.validate(this);
		}
	}
	
	@Override
	public MathUnit validateInstance(MathUnit clientComponent, int expression, boolean setValidByDefault) throws InputParseException {
		
		MathUnit instance = this;
		
		if (setValidByDefault) {
			this.isValid = true;
		}
		else {
			MathUnit baseComponent = DataBase.getComponent(this.getName());	
			// A function whose name matches the stored component it calls is calling itself and is
			// rejected.
			if ((baseComponent != null) && (clientComponent != null) && (clientComponent instanceof MathFunction) && baseComponent.getName().equals(clientComponent.getName())) {
				// recursive call not allowed
				throw new InputParseException("Recursive call not allowed for Functions!");
			}
			else if ((baseComponent != null) && (baseComponent instanceof Function)) {
				// Returns the stored definition, so callers evaluate the registered function
				// rather than this instance.
				instance = baseComponent;
			}
			else {
				// new Function unit will be created
				DataBase.addInvalidComponentName(this.toString());
				this.isValid = false;
				if (clientComponent != null) {
					clientComponent.isValid = false;
				}
			}
		}
		return instance;
	}
	
	
	@Override
	public MathUnit setValue(Action directive, Tree rValue) throws ComponentNotFoundException, InputParseException {
		
		MathUnit newUnit = null;
		
		this.isValid = rValue.validate(directive.getClientComponent(this));
		
		if (!this.isValid) {
			// fist set permission to write
			directive.setAction(2);
			// add the argument(s)
			newUnit = this.createNewFunction(directive, rValue);
		}
		else {
			// compute expression using the Arrays or scalar formulas
			ArrayData data = rValue.computeGenericValue();
			// A valid function body must reduce to a 0-D array; any other dimension is rejected.
			switch (data.getDimension()) {
			
				case 0:
					// fist set permission to write
					directive.setAction(2);
					// add the argument(s)
					newUnit = this.createNewFunction(directive, rValue);
					break;
					
				default:
					throw new InputParseException("function must be scalar!");
			}
		}
		
		return newUnit;
	}

	
	
	private MathUnit createNewFunction(Action directive, Tree tree) throws ComponentNotFoundException, InputParseException {
		
		MathFunction unit = null;
		
		// BASE COMPONENT
		MathUnit baseComponent = DataBase.getComponent(this.getName());
		// the allowed action for the base component can be set
		// depending on the base component's existence.
		if (baseComponent != null) {
			// if a component was found under the given name,
			// !ONLY FUNCTIONS CAN BE REDEFINED!
			if (baseComponent instanceof ElementaryFunction) {
				// Elementary functions can never be redefined.
				throw new InputParseException("Elementary math functions cannot be redefined.");
			}
			else if (baseComponent instanceof MathFunction) {
				// set the arguments and add the Tree
				if (!this.equalArguments((MathFunction)baseComponent)) {
					// Clear the Tree from the base component and write new Arguments both in
					// base component and client component -> the base function must be redefined
					baseComponent.getTree().clear();
					((MathFunction)baseComponent).setArgumentList(this.argumentList);
				}
				baseComponent.setInputLines(directive.getInputLines());
				baseComponent.addTree(tree);
			}
			else {
				// delete component, it will be recreated depending on the tree
				DataBase.removeComponent(baseComponent);
				// this is the only case when a new reference will be created
				baseComponent = null;
			}
		}
		if (baseComponent == null) {
			directive.targetComponent = this;
			this.setInputLines(directive.getInputLines());
			this.addTree(tree);
			unit = this;
		}
		
		// Stays null when an existing MathFunction was updated in place; only a newly registered
		// function returns this.
		return unit;
	}


	public void setArgumentList(LinkedList<Variable> NewList) {
		
		this.argumentList.clear();
		this.argumentList.addAll(NewList);
	}
	
	/** 
	 * uses argumentList to check variable names for being empty or <br>
	 * equal to the function's name
	 * @throws InputParseException 
	 */
	public void verifyArgumentNames() throws InputParseException {
		
		if (this.argumentList.isEmpty()) {
			// At least one argument is required, and no argument may be unnamed or share the
			// function's name.
			throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
		}
		
		for (Variable argument : this.argumentList) {
			if (argument.getName().isEmpty() || argument.getName().equals(this.getName())) {
				throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
			}
		}
	}
	
	public LinkedList<Variable> getArgumentList() {
		
		return this.argumentList;
	}
	
	
	/**
	 * True only for the same number of arguments with equal names in the same order; two empty
	 * lists compare equal.
	 */
	private boolean equalArguments(MathFunction function) {
		
		boolean result = false;
		LinkedList<Variable> argumentVector = function.getArgumentList();
		
		if (this.argumentList.size() == argumentVector.size()) {
			result = true;
			for (int i = 0; i < this.argumentList.size(); i++) {
				// Once a mismatch is found the result stays false.
				if (result && this.argumentList.get(i).getName().equals(argumentVector.get(i).getName())) {
					result = true;
				}
				else {
					result = false;
				}
			}
		}
		
		return result;
	}

}
