/*
 * Solves the equations of an OdeBlock numerically on the points of a one-dimensional input vector,
 * using either explicit Euler or the Heun predictor-corrector method. computeBlock stores its
 * arguments in static fields and then runs the steps in a fixed order: checks, table allocation,
 * initial column, integration, and output. Each call overwrites the previous call's state, while
 * the selected method persists between calls. Data has one row per unknown and one column per
 * input point. Rows follow the order of the equations, and within an equation the function comes
 * first, followed by its derivatives up to order minus one.
 */
package com.jalrero.dysolve.core.components.ode;

import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;
import com.jalrero.dysolve.core.database.Statement;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Input;

import java.lang.reflect.Array;
import java.util.LinkedList;

public class OdeSolveR {
	
	/**
	 * Function variables of all equations, flattened in the same order as the rows of Data, so
	 * index m receives the value of row m.
	 */
	private static LinkedList<Variable> FunctionList = new LinkedList<Variable>();
	/** Integration method: 1 - Euler, 2 - second-order Euler (Heun) */
	private static int Method = 2;
	
	private static OdeBlock TargetBlock;
	private static double[][] Data;
	private static ArrayData InitData;
	private static ArrayData InputData;
	
	public static void processChangeMethodRequest() throws ComponentNotFoundException, InputParseException 
	{
		// Exactly one name is accepted, and nothing may follow it in the input.
		LinkedList<Variable> argL = Input.readArguments(1);
		if (Input.getToken().type != Input.END_OF_STRING) {
			throw new InputParseException(ERR.BAD_SYNTAX);
		}
		if (argL.size() != 1) {
			throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
		}
		setIntegrationMethod(argL.getFirst().getName());
	}
	
	private static void setIntegrationMethod(String mName) throws InputParseException {
		if (mName.equals("euler")) {
			Method = 1;
		} else if (mName.equals("euler2")) {
			Method = 2;
		} else {
			// An unknown name leaves the method as it was.
			throw new InputParseException("Method \""+mName+"\" is invalid.");
		}
	}
	
	/**
	 * Checks input and then computes the block.
	 * @param compMU ODE block to solve
	 * @param dataIn values of the independent variable
	 * @param conditionsIn initial conditions
	 * @return ArrayData object with calculation results
	 * @throws ComponentNotFoundException
	 * @throws InputParseException
	 */
	public static ArrayData computeBlock(OdeBlock compMU, ArrayData dataIn, ArrayData conditionsIn) 
			throws ComponentNotFoundException, InputParseException 
	{
		TargetBlock = compMU;
		InputData = dataIn;
		InitData = conditionsIn;
		verifyInputConditions();
		createData();
		initializeData();
		solveODE();
		return createOutputData();
	}
	
	/**
	 * Checks if initialization is possible.
	 * Throws exception if not.
	 * @throws ComponentNotFoundException
	 * @throws InputParseException
	 */
	private static void verifyInputConditions() throws ComponentNotFoundException, InputParseException {
		if (TargetBlock.isEmpty()) {
			throw new InputParseException("There is no equations to solve in this ODE block.");
		}
		TargetBlock.validateComponent();
		if (!TargetBlock.isValid) {
			throw new InputParseException(ERR.ODE_NOT_FULLY_DEFINED);
		}
		//validate input vector
		if (InputData.getSize().length != 1) {
			throw new InputParseException("input vector has invalid dimension!");
		}
		if (InputData.isEmpty()) {
			throw new InputParseException("Input Vector (independent variable) is empty!");
		}
		//validate conditions
		if (InitData.getSize().length != 1) {
			throw new InputParseException("initializing vector has invalid dimension!");
		}
		// Example: equations of orders 2 and 1 need an initial vector of exactly 3 values, given
		// in row order.
		if (InitData.getSize()[0] != TargetBlock.getNumOfArguments()) {
			throw new InputParseException("Number of unknown functions and init. cond. vector's length not match!");
		}
	}
	
	/**
	 * Creates data object
	 */
	private static void createData() {
		FunctionList.clear();
		for (Statement s: TargetBlock.getEquations()) {
			Ode ode = (Ode) s.getTarget();
			FunctionList.addAll(ode.getFunctions());
		}
		int [] size = new int[] 
				{TargetBlock.getNumOfArguments(), 
				InputData.getSize()[0]};
		// Array.newInstance with the two sizes allocates a zero-filled double[unknowns][points].
		Data = (double[][]) Array.newInstance(double.class, size);
	}
	
	private static void initializeData() throws InputParseException {
		try {
			for (int i = 0; i < TargetBlock.getNumOfArguments(); i++) {
				// Column 0 is the initial condition and belongs to the first input point.
				Data[i][0] = InitData.getElement(i);
			}
		} catch (InvalidArrayContentException e) {
			throw new InputParseException("Solver error occurred!");
		}
	}
	
	private static void solveODE() throws ComponentNotFoundException, InputParseException {
		switch (Method) {
		case 1:
			solveEuler1();
			break;
		case 2:
			solveEuler2();
			break;
		}
	}
	
	/**
	 * Solves equation with Euler's method
	 * @throws InputParseException 
	 */
	private static void solveEuler1() throws ComponentNotFoundException, InputParseException {
		int SizeN = InputData.getSize()[0];
		int SizeM = TargetBlock.getNumOfArguments();
		double h;
		Variable t = TargetBlock.getBaseVariable();
		// Step sizes come from consecutive input points, so the grid need not be uniform; a single
		// point gives no steps and only the initial column.
		for (int n = 0; n < SizeN-1; n++) {
			try {
				h = InputData.getElement(n+1) - InputData.getElement(n);
				t.setVariableValue(InputData.getElement(n));
				
				for (int m = 0; m < SizeM; m++) {
					// Every function variable is set before any right value is evaluated, so all
					// equations read the state at point n.
					FunctionList.get(m).setVariableValue(Data[m][n]);
				}
				int i = 0;
				for (Statement s: TargetBlock.getEquations()) {
					Ode equation = (Ode)s.getTarget();
					int equationOrder = equation.getEquationOrder();
					for (int order = 0; order < equationOrder; order++) {
						// Lower rows advance by the next row, which holds their derivative, and
						// the last row of an equation advances by its right value; for example,
						// y''=-y with y=1, y'=0, h=0.1 gives y=1 and y'=-0.1 at the next point.
						if (order != (equationOrder-1)) {
							Data[i][n+1] = Data[i][n] 
									+ Data[i+1][n]*h;
						} else {
							Data[i][n+1] = Data[i][n]
									+ s.getRightValue().computeScalarValue()*h;
						}
						i++;
					}
				}
			} catch (InvalidArrayContentException e) {
				// If an input element cannot be read, integration stops and the remaining columns
				// keep their zero values.
				return;
			}
		}
	}
	
	/**
	 * Solves equation with second-order Euler (predictor-corrector) method
	 */
	private static void solveEuler2() throws ComponentNotFoundException, InputParseException {
		int SizeN = InputData.getSize()[0];
		int SizeM = TargetBlock.getNumOfArguments();
		double h;
		Variable t = TargetBlock.getBaseVariable();
		double[] preData = new double[SizeM];
		double[] derivative1 = new double[SizeM];
		double[] derivative2 = new double[SizeM];
		
		for (int n = 0; n < SizeN-1; n++) {
			try {
				h = InputData.getElement(n+1) - InputData.getElement(n);
				t.setVariableValue(InputData.getElement(n));
				
				for (int m = 0; m < SizeM; m++) {
					FunctionList.get(m).setVariableValue(Data[m][n]);
				}
				int i = 0;
				for (Statement s: TargetBlock.getEquations()) {
					Ode equation = (Ode)s.getTarget();
					int equationOrder = equation.getEquationOrder();
					for (int order = 0; order < equationOrder; order++) {
						if (order != (equationOrder-1)) {
							derivative1[i] = Data[i+1][n];
						} else {
							// Passing null works because Ode.computeScalarValue ignores its
							// argument list.
							derivative1[i] = s.getTarget().computeScalarValue(null);
						}
						// The predictor reads only Data, so the function variables still hold
						// point n for the whole first pass.
						preData[i] = Data[i][n] + derivative1[i]*h;
						i++;
					}
				}
				// The corrector evaluates the right values at the next point, using the predicted
				// state.
				t.setVariableValue(InputData.getElement(n+1));
				for (int m = 0; m < SizeM; m++) {
					FunctionList.get(m).setVariableValue(preData[m]);
				}
				i = 0;
				for (Statement s: TargetBlock.getEquations()) {
					Ode equation = (Ode)s.getTarget();
					int equationOrder = equation.getEquationOrder();
					for (int order = 0; order < equationOrder; order++) {
						if (order != (equationOrder-1)) {
							derivative2[i] = preData[i+1];
						} else {
							derivative2[i] = s.getTarget().computeScalarValue(null);
						}
						i++;
					}
				}
				for (int m = 0; m < SizeM; m++) {
					// Heun average: for y'=-y, y=1, h=0.1 the first slope is -1, the prediction
					// 0.9 and its slope -0.9, so y becomes 1+0.05*(-1.9)=0.905.
					Data[m][n+1] = Data[m][n]+0.5*h*(derivative1[m]+derivative2[m]);
				}
			} catch (InvalidArrayContentException e) {
				return;
			}
		}
	}
	
	/**
	 * Write the table that contains calculation results:
	 * 	{	[	v_0, v_1, ..., v_OdeNumber		] 
	 *  	[	v_0, v_1, ..., v_OdeNumber		] 
	 *  	[ 	............................... ] 
	 *  	[ 	............................... ] 
	 *  }
	 * v_i - is value of the i-th unknown function, v_0 - value of external argument.
	 * Then creates ArrayData object and returns it.
	 * @return ArrayData object with the created output table
	 * @throws InputParseException 
	 */
	private static ArrayData createOutputData() throws InputParseException {
		int i,j;
		// The output is row-major, with one row per input point: column 0 holds the independent
		// variable, then one column per unknown; for example, 3 points and 2 unknowns give size
		// {3, 3}, with element (i, j) at i*3+j.
		int [] outputSize = new int[] {InputData.getSize()[0], TargetBlock.getNumOfArguments()+1};
		double [] elements = new double[outputSize[0]*outputSize[1]];
		try {
			for (i = 0; i < outputSize[0]; i++) {
				elements[i*outputSize[1]] = InputData.getElement(i);
				for (j = 1; j < outputSize[1]; j++) {
					// Data is stored unknown by point, so it is read transposed here.
					elements[i*outputSize[1]+j] = Data[j-1][i];
				}
			}
		} catch (InvalidArrayContentException e) {
			throw new InputParseException("Write solver data error occurred!");
		}
		return new ArrayData(outputSize, elements);
	}
	
}
