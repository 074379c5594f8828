/*
 * A named scalar whose value comes either from parsed expression trees or from a number set
 * directly. computeVariable adds up the trees' scalar results and caches the sum in value. The
 * sizing and drawing methods call it to show the result and turn evaluation failures into NaN.
 * setValue validates a right-hand side and, by the dimension of its computed result, keeps it as a
 * variable or passes it to a new Vector, Matrix or MathArray. createNewVariable reuses a Variable
 * of the same name that is already stored in DataBase.
 */
package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

public class Variable extends MathUnit {
	/**
	 * Holds either a single tree or a run of conditional trees, because addTree clears the list
	 * whenever the last stored tree or the new tree is unconditional.
	 */
	private LinkedList<Tree> treeList;
	/**
	 * Compared against the two constants below in getComponent; while it keeps its default of 0,
	 * getComponent returns null.
	 */
	private int label;
	/**
	 * Cached result of the last successful computeVariable; when treeList is empty, it is the
	 * number given to setVariableValue.
	 */
	private double value;
	public static final int SPECIAL_INTEGRATING_VARIABLE = 1000;
	public static final int SPECIAL_FUNCTION_LIMIT_VARIABLE = 1001;
	

	public Variable(String name) {
		setName(name);
		treeList = new LinkedList<>();
		// Width and height, indexed by componentType - 1 in getComponentSize.
		cmpDimension = new float[2];
	}
	

	@Override
	public LinkedList<Tree> getTree() {
		return treeList;
	}

	@Override
	public void setTree(LinkedList<Tree> treeList) {
		// Copies the elements into this variable's own list, so a later clear in addTree leaves
		// the caller's list untouched.
		this.treeList.clear();
		this.treeList.addAll(treeList);
	}

	@Override
	public void addTree(Tree tree) {
		// conditional definitions accumulate, any other definition replaces the previous ones
		if(!treeList.isEmpty()){
			if(!treeList.getLast().withCondition() || !tree.withCondition()){
				treeList.clear();
			}
		}		
		treeList.add(tree);
	}

	@Override
	public boolean isEmpty() {		
		return treeList.isEmpty();
	}
	
	@Override
	public int getNumOfArguments() {
		return 0;
	}
	
	@Override
	public MathUnit getComponent(String componentName, int depthLevel) {
		// Resolves to itself only when labelled as an integrating or function-limit variable and
		// the name matches; depthLevel is not used. validateInstance reaches this through
		// clientComponent.getComponent.
		if ((this.label == Variable.SPECIAL_INTEGRATING_VARIABLE) && this.getName().equals(componentName)){
			return this;
		} else if ((this.label == Variable.SPECIAL_FUNCTION_LIMIT_VARIABLE) && this.getName().equals(componentName)){
			return this;
		}else{
			return null;
		}
	}
	
	@Override
	public double computeScalarValue(final LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException {
		return computeVariable();
	}
	
	/**
	 * An invalid variable throws error code 1. With no trees, nothing is recomputed and the stored
	 * value is returned.
	 */
	public double computeVariable() throws ComponentNotFoundException, InputParseException {
		if (this.isValid == false) {
			throw new ComponentNotFoundException(1, this.getName());
		}
		else if (!this.treeList.isEmpty()) {
			double result = 0;
			// Every tree's result is added, so trees giving 2 and 3 produce 5.
			for (Tree currTree : treeList) {
				// Non-scalar trees are accepted only when their result has dimension 0, and its
				// first element is used.
				if (currTree.containsNonScalarData) {
					ArrayData data = currTree.computeGenericValue();
					if (data.getDimension() == 0) {
						result += data.getData()[0];
					}						
					else{
						throw new InputParseException("variable is not scalar!");
					}
				}
				else{
					result += currTree.computeScalarValue();
				}
			}
			// Assigned only after every tree evaluates, so an exception leaves the previous value
			// in place.
			this.value = result;
		}
		return this.value;
	}

	@Override
	public ArrayData computeGenericValue(final LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException {
		if (this.isValid == false) {
			throw new ComponentNotFoundException(1, this.getName());
		}
		else 
		{
			// An empty size array with one data element wraps the scalar result as array data.
			int[] size = new int[0];
			double[] data = new double[1];
			data[0] = this.computeScalarValue(argumentList);
			return new ArrayData(size, data);
		}
	}

	
	@Override
	public float getComponentSize(int componentType) {
		float symbolWidth = DataBase.getFontMetrics(1, 1);
		float symbolHeight = DataBase.getFontMetrics(2, 1);
		// Name plus three symbols for " = "; with name "ab" and symbolWidth 8 this gives (2+3)*8 =
		// 40.
		this.cmpDimension[0] = (this.getName().length() + 3) * symbolWidth;
		this.cmpDimension[1] = symbolHeight;
		float blockWidth = 0, blockHeight = 0;
		if(treeList.isEmpty()){
			blockWidth = DataBase.getStringResult(this.value).length() * symbolWidth;
			blockHeight = symbolHeight;
		}else{
			// trees are stacked vertically with a 10 unit gap
			for(Tree currTree : treeList){
				// Width is the widest tree, and height adds up each tree plus a 10 unit gap.
				blockWidth = Math.max(blockWidth, currTree.getSize(1, 7));
				blockHeight += currTree.getSize(1, 8) + 10;
			}
			// Drops the gap after the last tree, so trees 20 and 30 high give 60.
			blockHeight -= 10;
			if(treeList.size() != 1){
				// Leaves room for the vertical bar and spacing that getComponentPrimitives draws
				// before stacked trees.
				blockWidth += 2*symbolWidth;
			}else{
				Tree currTree = treeList.getFirst();
				if(currTree.hasPostScript()){
					// The postscript follows one symbol width after the tree, matching the offset
					// used when drawing it.
					blockWidth += currTree.getPostScriptSize(1) + symbolWidth;
					float upperHeight1 = currTree.getSize(1, 3);
					float upperHeight2 = currTree.getPostScriptSize(3);
					// Aligns tree and postscript on a shared baseline: tree upper 12 of 30 and
					// postscript upper 20 of 26 give 20 + max(18, 6) = 38.
					float upperHeight = Math.max(upperHeight1, upperHeight2);
					float fullHeight2 = currTree.getPostScriptSize(2);
					float lowerHeight1 = blockHeight - upperHeight1;
					float lowerHeight2 = fullHeight2 - upperHeight2;
					float lowerHeight = Math.max(lowerHeight1, lowerHeight2);
					blockHeight = upperHeight + lowerHeight;
				}
				else if(currTree.containsPercentPostScript){
					blockWidth += 2 * symbolWidth;
				}
			}
			// Reserves " = result" unless a single tree is a static value, the same test
			// getComponentPrimitives uses, so the width matches what is drawn.
			if((treeList.size() != 1) || !treeList.getFirst().isStaticValue()){
				double value;
				try {
					value = this.computeVariable();
				}
				catch(ComponentNotFoundException | InputParseException e){
					value = Double.NaN;
				}
				String result = DataBase.getStringResult(value);
				blockWidth += (result.length() + 3) * symbolWidth;				
			}
		}
		this.cmpDimension[0] += blockWidth;		
		this.cmpDimension[1] = Math.max(this.cmpDimension[1], blockHeight);		
		// componentType 1 returns the width, 2 the height.
		return this.cmpDimension[componentType - 1];
	}
	
	
	@Override
	public float getInstanceSize(int fontType, LinkedList<Variable> argumentList, int componentType) {
		float symbolWidth = DataBase.getFontMetrics(1, fontType);
		float symbolHeight = DataBase.getFontMetrics(2, fontType);
		float size = 0;
		switch (componentType) {
		case 1:
			// An unnamed instance is shown as its computed number rather than a name.
			if (this.getName().isEmpty()) {
				double value;
				try {
					value = this.computeVariable();
				}
				catch(ComponentNotFoundException | InputParseException e){
					value = Double.NaN;
				}
				String result = DataBase.getStringResult(value);
				size = result.length() * symbolWidth;
			}
			else{
				size = this.getName().length() * symbolWidth;
			}
			break;
		case 2:
			size = symbolHeight;
			break;
		case 3:
			// Any componentType other than 1 to 3 leaves size at 0.
			size = symbolHeight/2;
			break;
		}
		return size;
	}
	

	@Override
	public LinkedList<GraphicUnit> getComponentPrimitives() {
		// The list is reused, so it is cleared before any early return; predefined components
		// yield it empty.
		this.cmpGraphicPrimitives.clear();
		if (this.isPredefined()) {
			return this.cmpGraphicPrimitives;
		}
		float symbolWidth = DataBase.getFontMetrics(1, 1);
		float symbolHeight = DataBase.getFontMetrics(2, 1);
		float scale = DataBase.getDisplayScaleFactor();
		float X0 = 0, Y0;
		if(treeList.isEmpty()){
			Y0 = symbolHeight / 2;
		}else if(treeList.size() == 1){
			Y0 = treeList.getFirst().getSize(1, 9);
			if(treeList.getFirst().hasPostScript())
				Y0 = Math.max(Y0, treeList.getFirst().getPostScriptSize(3));
		}else{
			// With several trees, the baseline is half the total height, and this call also
			// refreshes cmpDimension, which the vertical bar below reads.
			Y0 = this.getComponentSize(2)/2;
		}
		int titleColor;
		if(isValid){
			titleColor = 102;
		}
		else{
			titleColor = 108; 
		}
		this.cmpGraphicPrimitives.add(new GraphicUnit(this.getName(), 1, 
				X0, Y0 + symbolHeight / 2, titleColor));
		X0 += this.getName().length() * symbolWidth;
		this.cmpGraphicPrimitives.add(new GraphicUnit(" = ", 1, 
				X0, Y0 + symbolHeight/2 - 1, 101));
		X0 += 3 * symbolWidth;
		if (this.treeList.isEmpty()) {
			this.cmpGraphicPrimitives.add(new GraphicUnit(DataBase.getStringResult(this.value), 
					1, X0, Y0 + symbolHeight/2, 101));
			return this.cmpGraphicPrimitives;
		}
		
		if(this.treeList.size() == 1){
			this.cmpGraphicPrimitives.addAll(treeList.getFirst().getPrimitives(1, X0, Y0));
			X0 += treeList.getFirst().getSize(1, 7);
		}else{
			// vertical bar in front of the stacked definitions
			this.cmpGraphicPrimitives.add(new GraphicUnit(X0, 2, X0, 2 + this.cmpDimension[1], 2*scale, 101));
			X0 += 2 * symbolWidth;
			float blockWidth = 0, blockHeight = 0;
			for(Tree currTree : treeList){
				// Each tree is placed at the running top offset plus its own baseline offset, with
				// the same 10 unit gap used in sizing.
				this.cmpGraphicPrimitives.addAll(currTree.getPrimitives(1, X0, blockHeight + currTree.getSize(1, 9)));
				blockHeight += currTree.getSize(1, 8) + 10;
				blockWidth = Math.max(blockWidth, currTree.getSize(1, 7));
			}
			X0 += blockWidth;
		}
		
		if ((treeList.size() != 1) || !treeList.getFirst().isStaticValue()) {
			this.cmpGraphicPrimitives.add(new GraphicUnit(" = ", 
					1, X0, Y0 + symbolHeight/2 - 1, 101));
			X0 += 3 * symbolWidth;
			double value;
			try {
				value = this.computeVariable();
			}
			catch(ComponentNotFoundException | InputParseException e){
				value = Double.NaN;
			}
			String result = DataBase.getStringResult(value);
			// An undefined result is drawn with the same color code used for an invalid name.
			int color = (result.equals("undefined")) ? 108 : 101;
			this.cmpGraphicPrimitives.add(new GraphicUnit(result, 
					1, X0, Y0 + symbolHeight/2, color));
			X0 += result.length() * symbolWidth;
		}
		if(this.treeList.size() == 1 && treeList.getFirst().hasPostScript()){
			// Postscript placement mirrors the extra symbolWidth counted in getComponentSize.
			this.cmpGraphicPrimitives.addAll(treeList.getFirst().getPostScriptPrimitives(X0 + symbolWidth, Y0));		
		}
		else if(this.treeList.size() == 1 && treeList.getFirst().containsPercentPostScript){
			this.cmpGraphicPrimitives.add(new GraphicUnit(" %", 
					1, X0, Y0 + symbolHeight/2 - 1, 101));
		}
		return this.cmpGraphicPrimitives;
	}

	@Override
	public LinkedList<GraphicUnit> getInstancePrimitives(int fontType, LinkedList<Variable> argumentList, float X0, float Y0) {
		float symbolHeight = DataBase.getFontMetrics(2, fontType);
		LinkedList<GraphicUnit> graphicPrimitives = new LinkedList<>();
		int color;
		if (isValid){
			color = 101;
		}
		else{
			color = 108; 
		}			
		// Same rule as getInstanceSize: an unnamed instance draws its value instead of a name.
		if (this.getName().isEmpty()) {
			double value;
			try {
				value = this.computeVariable();
			}
			catch(ComponentNotFoundException | InputParseException e){
				value = Double.NaN;
			}
			String result = DataBase.getStringResult(value);
			graphicPrimitives.add(new GraphicUnit(result, fontType, 
					X0, Y0 + symbolHeight / 2, color));				 
		}
		else{
			graphicPrimitives.add(new GraphicUnit(this.getName(), fontType, 
					X0, Y0 + symbolHeight / 2, color));
		}
		return graphicPrimitives;
	}
	
	

	@Override
	public void validateComponent() throws InputParseException {
		// Validity is set before the trees are validated against this variable; any exception from
		// a tree propagates.
		this.isValid = true;
		for (Tree currTree : treeList) {
			currTree.validate(this);
		}
	}

	
	@Override
	public MathUnit validateInstance(MathUnit clientComponent, int maxLevel, boolean includeItself) throws InputParseException {
		MathUnit validUnit = this;
		// No lookup when the variable refers to itself or has no name.
		if(includeItself || this.getName().isEmpty()){
			this.isValid = true;
		}
		else{
			MathUnit compByClient = null;			
			if(clientComponent != null){
				// The client's scope is searched first, and the global DataBase only at maxLevel
				// 0.
				compByClient = clientComponent.getComponent(this.getName(), maxLevel);
			}
			if(compByClient == null && maxLevel == 0){
				compByClient = DataBase.getComponent(this.getName());
			}
			// An unresolved name is recorded, and both this variable and its client are marked
			// invalid; this is still returned.
			if (compByClient == null) {
				DataBase.addInvalidComponentName(this.toString());
				this.isValid = false;
				if (clientComponent != null) { 	
					clientComponent.isValid = false;
				}
			}		
			else{
				// Returns the resolved definition so callers work with the stored component
				// instead of this reference.
				validUnit = compByClient;
			}
		}
		return validUnit;
	}
	

	@Override
	public MathUnit setValue(Action directive, Tree rValue) throws ComponentNotFoundException, InputParseException {
		// An unresolvable right side is still recorded as a variable definition, without being
		// evaluated.
		isValid = rValue.validate(directive.getClientComponent(this));
		MathUnit targetComponent;
		if (this.isValid == false) {
			directive.setAction(1);
			targetComponent = createNewVariable(directive, rValue);
		}
		else{
			ArrayData result;
			try{
				result = rValue.computeGenericValue();
			}
			catch(InputParseException ipe){
				// the right side is an incomplete array element assignment
				if(ipe.getKey() == CMD.CREATE_ARRAY){
					if(!rValue.isSimple()){
						throw new InputParseException(ERR.BAD_SYNTAX);
					}
					directive.setAction(7);
					ArrayData dataBox = ipe.dataBox;
					if(directive.getClientComponent(this) instanceof Block){
						dataBox = null;
					}
					MathArray newArray = new MathArray(this.getName(), dataBox); 
					return newArray.createNewArray(directive, rValue);							
				}
				else{
					throw ipe;
				}
			}
			// Dimension 0 stays a variable (action 1), 1 becomes a Vector (action 3), 2 a Matrix
			// (action 5); any other dimension throws. Vector and Matrix compute the right side a
			// second time in setData.
			switch (result.getDimension()) {
			case 0:			
				directive.setAction(1);
				targetComponent = createNewVariable(directive, rValue);
				break;
			case 1:
				directive.setAction(3);
				Vector vector = new Vector(this.getName());
				try {
					vector.setData(rValue.computeGenericValue());
				} 
				catch (InvalidArrayContentException e) {
					throw new InputParseException(ERR.BAD_ARRAY_INDEX);
				}
				targetComponent = vector.createNewVector(directive, rValue);
				break;
			case 2:
				directive.setAction(5);
				Matrix matrix =  new Matrix(this.getName());
				try {
					matrix.setData(rValue.computeGenericValue());
				} 
				catch (InvalidArrayContentException e) {
					throw new InputParseException(ERR.BAD_ARRAY_INDEX);
				}
				targetComponent = matrix.createNewMatrix(directive, rValue);
				break;
			default:
				throw new InputParseException("object has invalid dimension!");			
			}
		}
		return targetComponent;
	}

	private MathUnit createNewVariable(Action directive, Tree rValue) throws ComponentNotFoundException, InputParseException {
		boolean variableHasBeenDefined = false;
		MathUnit component = DataBase.getComponent(this.getName());
		MathUnit targetComponent = null;
		// A stored non-Variable with this name is removed so this variable can take its place.
		if (component != null) {			
			if (component instanceof Variable) {
				variableHasBeenDefined = true;
			}
			else {
				DataBase.removeComponent(component);								
			}
		}
		// Reusing an existing Variable returns null; the reused component reaches the caller only
		// through directive.targetComponent. Its tree is added under addTree's
		// replace-or-accumulate rule, except inside a Block client.
		if (variableHasBeenDefined) {
			if(!(directive.getClientComponent(component) instanceof Block)){
				component.addTree(rValue);
			}
			component.setInputLines(directive.getInputLines());
			directive.targetComponent = component;
		}
		else {
			targetComponent = this;
			directive.targetComponent = this;
			this.setInputLines(directive.getInputLines());
			if(!(directive.getClientComponent(component) instanceof Block)){
				this.addTree(rValue);
			}
		}
		return targetComponent;
	}

	@Override
	public String toString(){
		return this.getName();
	}
	
	/**
	 * Discarding the trees makes computeVariable return this number unchanged.
	 */
	public void setVariableValue(double value){
		this.value = value;
		treeList.clear();
	}
	
	public void setLabel(int label){
		this.label = label;
	}
	
	int getLabel(){
		return this.label;
	}
}
