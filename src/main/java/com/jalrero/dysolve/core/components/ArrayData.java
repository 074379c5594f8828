/*
 * Holds a numeric array of any rank as a shape vector plus a flat row-major data buffer, and
 * provides the array operations built on that layout. Instances come from parsed arguments
 * (explicit sizes, ranges and rows, element-wise evaluation of an expression tree), can be cut
 * along fixed indices, and are combined by sum, products, transposition, inversion and
 * determinant. A rank-0 value is a scalar with an empty shape and exactly one data element. The
 * constructor and getters share their arrays with the caller, while the static operations mostly
 * build new instances from copied buffers. Index values read from parsed input in computeArraySize
 * and getArrayCut are shifted down by DataBase's index base offset before use.
 */
package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Input;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ArrayData
{
/**
 * Extent of each axis; aData holds the product of these extents, with the last axis varying
 * fastest.
 */
private int[] aSize;
private double[] 	aData;
public ArrayData() {}

public ArrayData(int[] size, double[] data)
	{
		// Both arrays are stored by reference, not copied, so later changes by the caller show
		// through here.
		aSize = size;
		aData = data;
	}
/**
 * Deep copy of shape and data; both fields must be non-null, so a cleared instance cannot be
 * cloned.
 */
public ArrayData cloneData()
	{
		int[] size = new int[aSize.length];
		System.arraycopy(aSize,0,size,0,aSize.length);
		double[] data = new double[aData.length];
		System.arraycopy(aData,0,data,0,aData.length);
		return new ArrayData(size,data);
	}
public void clear()
	{
		aSize = null;
		aData = null;
	}
/**
 * A scalar (empty shape, one element) is not empty; only a null or zero-length data buffer with no
 * shape counts.
 */
public boolean isEmpty()
	{
		if(((aSize == null) || (aSize.length == 0)) && ((aData == null) || (aData.length == 0)))
			return true;
		else
			return false;
	}
public int[] getSize()
	{
		// Returns the internal array itself when set, so writes to it change this instance.
		return (aSize!=null)?aSize:new int[0];
	}
public double[] getData()
	{
		return (aData!=null)?aData:new double[0];
	}
/**
 * Any previous contents are discarded and replaced by a zero-filled buffer sized to the new shape;
 * a zero or negative extent is rejected, e.g. {2,3} gives six zeros.
 */
public void setSize(int[] size) throws InvalidArrayContentException
	{
		if(size == null) throw new InvalidArrayContentException();
		if(size.length == 0)
			{
				aSize = size;
				aData = new double[0];
			}
		else
			{
				int length = 1;
				for(int dim : size)
					{
						if(dim<=0) throw new InvalidArrayContentException();
						length *= dim;
					}
				aSize = size;
				aData = new double[length];
			}
	}
public int getDimension()
	{
		// Both empty instances and scalars report 0, so callers cannot tell them apart by
		// dimension alone.
		return isEmpty()?0:aSize.length;
	}
/**
 * Evaluates each argument as an integer and subtracts the index base offset, e.g. with offset 1
 * the arguments 3 and 4 give {2,3}; no argument gives an empty shape.
 */
static int[] computeArraySize(LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException
    {
		int[] size;
		if(argumentList.isEmpty())
			size = new int[0];
		else
			{
				LinkedList<Integer> arraySize = new LinkedList<Integer>();
				for(Variable argument : argumentList)
					{
						int value = (int) argument.computeVariable();
						arraySize.addLast(value);
					}
				size = new int[arraySize.size()];
				int baseOffset = DataBase.getIndexBaseOffset();
				for(int i=0;i<size.length;i++)
					size[i] = arraySize.get(i) - baseOffset;
			}
		return size;
	}
/**
 * Row-major offset: each coordinate is multiplied by the product of all later extents, e.g. size
 * {2,3} and coord {1,2} give 1*3+2 = 5. Rank mismatch or out-of-range coordinates throw before any
 * offset is computed.
 */
private int getPosition(int[] coord) throws InvalidArrayContentException
	{
		if(aSize.length != coord.length) throw new InvalidArrayContentException();
		for(int i=0;i<aSize.length;i++)
			if((coord[i]<0)||(coord[i]>aSize[i]-1)) throw new InvalidArrayContentException();
		int pos = 0;
		for(int i=0;i<aSize.length;i++)
			{
				int factor = coord[i];
				for(int j=i+1;j<aSize.length;j++)
					factor *= aSize[j];
				pos += factor;
			}
		return pos;
	}
/**
 * Inverse of getPosition with no bounds check: size {2,3}, pos 5 gives coord 5/3 = 1, residue 2,
 * then 2/1 = 2, i.e. {1,2}.
 */
private static int[] getCoordinates(int[] size, int pos)
	{
		int residue = pos;
		int[] coord = new int[size.length];
		for(int i=0;i<size.length;i++)
			{
				int resBlockSize = 1;
				for(int j=i+1;j<size.length;j++)
					resBlockSize *= size[j];
				coord[i] = residue/resBlockSize;
				residue -= coord[i]*resBlockSize;
			}
		return coord;
	}
void setElement(int[] coord, double value) throws InvalidArrayContentException
	{
		try
			{
				aData[getPosition(coord)] = value;
			}
		catch(ArrayIndexOutOfBoundsException e)
			{
				throw new InvalidArrayContentException();
			}
	}
void setElement(int position, double value) throws InvalidArrayContentException
	{
		try
			{
				aData[position] = value;
			}
		catch(ArrayIndexOutOfBoundsException e)
			{
				throw new InvalidArrayContentException();
			}
	}
double getElement(int[] coord) throws InvalidArrayContentException
	{
		try
			{
				return aData[getPosition(coord)];
			}
		catch(ArrayIndexOutOfBoundsException e)
			{
				throw new InvalidArrayContentException();
			}
	}
public double getElement(int position) throws InvalidArrayContentException
	{
		try
			{
				return aData[position];
			}
		catch(ArrayIndexOutOfBoundsException e)
			{
				throw new InvalidArrayContentException();
			}
	}
/**
 * Each argument either fixes one axis (non-empty) or keeps it whole (empty); the result has only
 * the kept axes. The argument count must equal the input's rank.
 */
static ArrayData getArrayCut(ArrayData inputBox, LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException
	{
		if(inputBox.getDimension() != argumentList.size()) throw new InputParseException(ERR.BAD_ARRAY_INDEX);
    	int[] inputSize = inputBox.aSize;
    	double[] inputData = inputBox.aData;

    	LinkedList<Integer> cutDimensions = new LinkedList<Integer>();
    	for(int dim=0;dim<inputSize.length;dim++)
    		if(argumentList.get(dim).isEmpty()) cutDimensions.add(inputSize[dim]);
    	int[] size = new int[cutDimensions.size()];
    	int length = 1;
    	for(int dim=0;dim<size.length;dim++)
    		{
    			size[dim] = cutDimensions.get(dim);
    			length *= size[dim];
    		}
    	double[] data = new double[length];
    	
    	// inputStrides holds the input's row-major strides; keptStrides holds strides counted over the
    	// kept axes only, used to split the output position n back into kept-axis indices.
    	int[] inputStrides = new int[inputSize.length];
    	int[] keptStrides = new int[inputSize.length];
    	boolean[] isFixedIndex = new boolean[inputSize.length];
    	for(int dim=0;dim<inputSize.length;dim++)
    		{
    			length = 1;
    			for(int i=dim+1;i<inputSize.length;i++)
    				length *= inputSize[i];
    			inputStrides[dim] = length;
    			length = 1;
    			for(int i=dim+1;i<inputSize.length;i++)
    				if(argumentList.get(i).isEmpty())
    					length *= inputSize[i];
    			keptStrides[dim] = length;
    			// Example for size {2,3,4} with only axis 1 fixed: inputStrides = {12,4,1},
    			// keptStrides = {4,4,1}, output size {2,4}.
    			isFixedIndex[dim] = !argumentList.get(dim).isEmpty();
    		}
    	int[] index = new int[inputSize.length];
    	int baseOffset = DataBase.getIndexBaseOffset();
    	for(int i=0;i<index.length;i++)
    		{
    			if(isFixedIndex[i])
    				{
    					// Fixed indices are computed once, shifted by the base offset and
    					// bounds-checked; they stay constant for every output element.
    					index[i] = (int) argumentList.get(i).computeVariable() - baseOffset;
		    			if((index[i] < 0) || (index[i] >= inputSize[i]))
		    				throw new InputParseException(ERR.BAD_ARRAY_INDEX);
    				}
    		}
    	// For each output position n, kept-axis indices are peeled off with keptStrides and
    	// combined with the fixed ones through inputStrides. Continuing the example with axis 1
    	// fixed at k and n = 5: index0 = 5/4 = 1, residual 4, index2 = 1, so pos = 12 + 4k + 1.
    	for(int n=0;n<data.length;n++)
    		{
    			int residual = 0;
    			int pos = 0;
    			for(int i=0;i<index.length;i++)
    				{
		    			if(!isFixedIndex[i])
        					{
        						index[i] = (n-residual)/keptStrides[i];
			    				residual += index[i]*keptStrides[i];
    						}
    					pos += index[i]*inputStrides[i];    				
    				}
    			data[n] = inputData[pos];
    		}
    	return new ArrayData(size,data);
	}
/**
 * Builds an array whose shape is the lengths of the given vectors and fills each element by
 * evaluating the tree once. Before each evaluation every vector's calcPosition is set to that
 * element's coordinate along its axis; with no vectors the result is a scalar from a single
 * evaluation.
 */
static ArrayData createAbstractArray(Tree tree, LinkedList<Vector> vectorList) throws ComponentNotFoundException, InputParseException
	{
		int[] size;
		int length = 1;
		int[] vectorSize = new int[vectorList.size()];
		for(int i=0;i<vectorList.size();i++)
			{
				vectorSize[i] = vectorList.get(i).length();
				length *= vectorSize[i];
			}
		size = vectorSize;

		double[] data = new double[length];
		int pos = 0;			
		while(pos < data.length)
			{
				for(int dim=0;dim<size.length;dim++)
					{
						int[] coord = getCoordinates(size,pos);
						// Coordinate dim of the current position selects which element of vector
						// dim the tree will read during evaluation.
						vectorList.get(dim).calcPosition = coord[dim];
					}
				data[pos] = tree.computeScalarValue();
				pos++;
			}
		
		Iterator<Vector> iterator = vectorList.iterator();
		while(iterator.hasNext())
			{
				Vector vector = iterator.next();
				// After all elements are computed, every vector's calcPosition is set back to -1.
				vector.calcPosition = -1;
			}
			
		return new ArrayData(size,data);
	}
/**
 * Parses a bracketed literal: plain values, start:end ranges and start:step:end ranges are
 * concatenated into one row, and a semicolon starts a new row. One row gives a vector, several
 * rows give a matrix.
 */
public static ArrayData createAbstractArray(LinkedList<Variable> argumentList) throws ComponentNotFoundException, InvalidArrayContentException, InputParseException
	{
		int colonNumber = 0;
		double value1 = 0;
		double value2;
		double step = 0;
		int[] size;
		double[] data = new double[0];
		List<double[]> lineBlock = new ArrayList<>();
		for(Variable argument : argumentList)
			{
				// label 13 marks a range bound or step followed by a colon
				if(argument.getLabel() == Input.COLON)
					{
						// The first colon-tagged argument is the start and the second is the step;
						// a third colon is rejected.
						switch(colonNumber)
							{
								case 0 :
									value1 = argument.computeVariable();
									break;
								case 1 :
									step = argument.computeVariable();
									break;
								default :
									throw new InvalidArrayContentException();
							}
						colonNumber++;						
					}
				// labels 0, 10 and 14 end an element; 14 also ends the current row
				if((argument.getLabel() == 0)||(argument.getLabel() == Input.COMMA)||(argument.getLabel() == Input.SEMICOLON))
					{
						double[] tmp;
						switch(colonNumber)
							{
								case 0 :
									tmp = new double[1];
									tmp[0] = argument.computeVariable();
									break;
								case 1 :
									value2 = argument.computeVariable();
									// Two-part ranges always step by one toward the end value,
									// e.g. 1:4 gives 1,2,3,4 and 4:1 gives 4,3,2,1; equal ends are
									// rejected, and 1:2.5 stops at 2.
									step = Math.signum(value2-value1);
									if(step == 0) throw new InvalidArrayContentException();
									int length = (int) Math.abs(value2-value1) + 1;
									tmp = new double[length];
									for(int i=0;i<length;i++)
										tmp[i] = value1 + i*step;
									break;
								case 2 :
									value2 = argument.computeVariable();
									// The step's sign must point from start to end, e.g. 0:2:7
									// gives length (int)(3.5)+1 = 4, i.e. 0,2,4,6, while 0:-1:5
									// throws.
									if((value1 == value2)||(Math.signum(value2-value1) != Math.signum(step))) throw new InvalidArrayContentException();
									// A quotient a rounding error short of a whole number counts as that
									// number, so 0:0.1:0.3 keeps 0.3.
									length = (int) (Math.abs((value2-value1)/step) + 1e-9) + 1;
									tmp = new double[length];
									for(int i=0;i<length;i++)
										tmp[i] = value1 + i*step;
									break;
								default :
									throw new InvalidArrayContentException();
							}
						data = concatArrays(data,tmp);
						// Resets the colon count so the next argument starts a fresh element.
						colonNumber = 0;
						if(argument.getLabel() == Input.SEMICOLON)
							{
								lineBlock.add(data.clone());
								data = new double[0];
							}
					}
				// The last argument closes whatever row is still open.
				if(argument == argumentList.getLast())
					{
						lineBlock.add(data.clone());
					}
			}		
		switch(lineBlock.size())
			{
				case 0 :
					throw new InvalidArrayContentException();
				case 1 :
					size = new int[1];
					size[0] = lineBlock.get(0).length;
					data = lineBlock.get(0);
					break;
				default :
					size = new int[2];
					size[0] = lineBlock.size();
					for(double[] vector : lineBlock)
						size[1] = Math.max(size[1],vector.length);
					// Rows of different lengths are padded with zeros to the longest row, e.g.
					// rows [1,2,3] and [4] give a 2x3 matrix with second row 4,0,0.
					data = new double[size[0]*size[1]];
					for(int n=0;n<size[0];n++)
						{
							double[] tmp = new double[size[1]];
							System.arraycopy(lineBlock.get(n),0,tmp,0,lineBlock.get(n).length);
							System.arraycopy(tmp,0,data,n*size[1],size[1]);
						}
					break;
			}
		return new ArrayData(size,data);
	}
/**
 * Allocates a zero-filled array whose extents are the values of each argument's first tree,
 * without the base offset used by computeArraySize; no argument gives a scalar 0, and any extent
 * of zero or less is rejected.
 */
public static ArrayData createEmptyArray(LinkedList<Variable> argumentList) throws ComponentNotFoundException, InputParseException
	{
		ArrayData data;
    	if(argumentList.isEmpty())
    		data = new ArrayData(new int[0], new double[1]);
    	else
    		{
    			int[] size = new int[argumentList.size()];
    			int length = 1;
    			for(int dim=0;dim<size.length;dim++)
    				{
    					Tree tree = argumentList.get(dim).getTree().getFirst();
    					size[dim] = (int) tree.computeScalarValue();
    					if(size[dim] <= 0) throw new InputParseException(ERR.BAD_ARRAY_INDEX);
    					length *= size[dim];
    				}
    			data = new ArrayData(size, new double[length]);
    		}
    	return data;
	}
/**
 * A vector of length n becomes a 1xn copy; a matrix is returned as the same object, and any other
 * rank, including scalars, is rejected.
 */
public static ArrayData convertVectorToMatrix(ArrayData data) throws InvalidArrayContentException
	{
		if(data.getDimension() != 2)
			if(data.getDimension() == 1)
				{
					int[] size = new int[2];
					size[0] = 1;
					size[1] = data.aData.length;
					double[] copied = new double[size[1]];
					System.arraycopy(data.aData,0,copied,0,size[1]);
					data = new ArrayData(size,copied);
				}
			else
				throw new InvalidArrayContentException();
		return data;
	}
/**
 * Scalars and vectors pass through unchanged; a 1xn or nx1 matrix becomes a vector copy, which
 * works for both because a single row or column is already contiguous in row-major order.
 */
public static ArrayData convertMatrixToVector(ArrayData dataBox) throws InvalidArrayContentException
	{
		if((dataBox.getDimension() != 0) && (dataBox.getDimension() != 1))
			if(dataBox.getDimension() == 2)
				{
					int nRows = dataBox.aSize[0];
					int nCols = dataBox.aSize[1];
					if((nRows == 1) || (nCols == 1))
						{
							int[] size = new int[1];
							if(nRows == 1)
								size[0] = nCols;
							else
								size[0] = nRows;
							double[] data = new double[size[0]];
							System.arraycopy(dataBox.aData, 0, data, 0, size[0]);
							dataBox = new ArrayData(size,data);
						}
					else
						throw new InvalidArrayContentException();
				}
			else
				throw new InvalidArrayContentException();
		return dataBox;
	}
private static double[] concatArrays(double[] first, double[] second)
	{
		double[] result = Arrays.copyOf(first,first.length + second.length);
		System.arraycopy(second,0,result,first.length,second.length);
		return result;
	}
/**
 * Dispatches on rank: a scalar on either side scales the other operand, two vectors give their dot
 * product as a scalar, two matrices give the matrix product, and any other pairing throws.
 */
public static ArrayData computeGenericProduct(ArrayData data1, ArrayData data2, boolean onDivide) throws ComponentNotFoundException, InputParseException
	{
		if((data2.getDimension() == 1)&&onDivide) throw new InputParseException("can't divide by vector!");
		if((data2.getDimension() == 2)&&onDivide) throw new InputParseException("can't divide by matrix!");
		if(onDivide)
			data2.aData[0] = 1/data2.aData[0];
		ArrayData data;
		if(data1.getDimension()==0)
			data = scaleData(data1.aData[0],data2);
		else if(data2.getDimension()==0)
			data = scaleData(data2.aData[0],data1);
		else
			if(data1.getDimension()==data2.getDimension())
				if(data1.getDimension()==1)
					data = computeVectorScalarProduct(data1,data2);
				else if(data1.getDimension()==2)
					data = computeMatrixProduct(data1,data2);
				else
					throw new InputParseException("Product can't be processed!");
			else
				throw new InputParseException("can't multiply vector by matrix!");
		return data;
	}
/**
 * Operands must share rank and exact shape; the result is a new array holding their element-wise
 * sum.
 */
public static ArrayData computeGenericSum(ArrayData data1, ArrayData data2) throws ComponentNotFoundException, InputParseException
	{
		if(data1.getDimension()!=data2.getDimension())
			throw new InputParseException("can't add/subtract objects of different types!");
		else
		if(!Arrays.equals(data1.aSize,data2.aSize)||(data1.aData.length!=data2.aData.length))
			throw new InputParseException("objects have not equal dimensions!");
		int[] size = data1.aSize.clone();
		double[] data =  data1.aData.clone();
		for(int i=0;i<data1.aData.length;i++)
			data[i] += data2.aData[i];
		return new ArrayData(size,data);
	}
public static ArrayData scaleData(double scaleFactor, ArrayData target)
	{
		int[] size = target.aSize.clone();
		double[] data = target.aData.clone();
		for(int i=0;i<data.length;i++)
			data[i] *= scaleFactor;
		return new ArrayData(size,data);
	}
/**
 * Result is a scalar holding the sum of element-wise products, e.g. [1,2]·[3,4] = 11.
 */
private static ArrayData computeVectorScalarProduct(ArrayData data1, ArrayData data2) throws ComponentNotFoundException, InputParseException
	{
			if(data1.aData.length != data2.aData.length) throw new InputParseException("vectors must have equal length to get scalar product!");
			int[] size = new int[0];
			double[] data = new double[1];
			for(int i=0;i<data1.aData.length;i++)
				data[0] += data1.aData[i]*data2.aData[i];
			return new ArrayData(size,data);
	}
/**
 * Expects two matrices in row-major order; (r1 x c1)(r2 x c2) requires c1 = r2 and yields r1 x c2,
 * e.g. 2x3 by 3x4 gives 2x4.
 */
public static ArrayData computeMatrixProduct(ArrayData data1, ArrayData data2) throws ComponentNotFoundException, InputParseException
	{
		int nRows1 = data1.aSize[0];
		int nCols1 = data1.aSize[1];
		double[] d1 = data1.aData;
		int nRows2 = data2.aSize[0];
		int nCols2 = data2.aSize[1];
		double[] d2 = data2.aData;
		if(nCols1 != nRows2) throw new InputParseException("matrix dimensions are not consistent for the product!");
		int[] size = new int[2];
		size[0] = nRows1;
		size[1] = nCols2;
		double[] data = new double[size[0]*size[1]];
		for(int n=0;n<nRows1;n++)
			for(int m=0;m<nCols2;m++)
				{
					double sum = 0;
					for(int i=0;i<nCols1;i++)
						sum += d1[n*nCols1+i]*d2[i*nCols2+m];
					data[size[1]*n+m] = sum;
				}
		return new ArrayData(size,data);
	}
/**
 * Expects a matrix; element (n,m) at n*nCols+m moves to (m,n) at m*nRows+n, so a 2x3 input gives a
 * 3x2 result.
 */
public static ArrayData transposeMatrix(ArrayData inputMatrix) throws ComponentNotFoundException, InputParseException
    {
    	if(inputMatrix.isEmpty()) throw new InputParseException("input matrix is empty!");
    	int nRows = inputMatrix.aSize[0];
    	int nCols = inputMatrix.aSize[1];
    	int[] size2 = new int[2];
    	size2[0] = nCols;
    	size2[1] = nRows;
    	double[] data1 = inputMatrix.aData;
    	double[] data2 = new double[nRows*nCols];
    	for(int n=0;n<nRows;n++)
    		for(int m=0;m<nCols;m++)
    			data2[m*nRows+n] = data1[n*nCols+m];
    	return new ArrayData(size2,data2);
    }
public static ArrayData inverseMatrix(ArrayData inputMatrix) throws ComponentNotFoundException, InputParseException
	{
		ArrayData inverseMatrix;
		double[] E;
	
		if(inputMatrix.getDimension()!=2)
			throw new InputParseException("can't find inverse matrix: object is not a matrix!");
		int nRows = inputMatrix.aSize[0];
		int nCols = inputMatrix.aSize[1];
		if(nRows != nCols)
			throw new InputParseException("only square matrix (N x N) can have inverse matrix!");

		// A 1x1 matrix is inverted by taking the reciprocal of its only element.
		if(nRows == 1)
			{
				int[] size = inputMatrix.aSize.clone();
				double[] data1 = inputMatrix.aData.clone();
				data1[0] = 1/data1[0];
				inverseMatrix = new ArrayData(size,data1);
			}
		else
			{
				// Gauss-Jordan elimination applied to A and the identity matrix E in parallel
				double[] A = inputMatrix.aData.clone();
				E = new double[A.length];
				for(int n=0;n<nRows;n++)
					E[n*nCols+n] = 1;
				int mCol;
				double[] line = new double[nCols];
				double epsilon = 1E-12;
				// Forward pass: for each column find the first row at or below the diagonal whose
				// entry is at least 1e-12 in magnitude, swap it into place in both A and E, scale
				// it to a unit pivot, then clear the entries below it.
				for(int m=0;m<nCols;m++)
					{
						mCol = m;
						int s = mCol;
						while(s<nRows)
							{
								if(Math.abs(A[s*nCols+mCol])<epsilon)
									s++;
								else
									{
										if(s!=mCol)
											{
												System.arraycopy(A,mCol*nCols,line,0,nCols);
												System.arraycopy(A,s*nCols,A,mCol*nCols,nCols);
												System.arraycopy(line,0,A,s*nCols,nCols);
												System.arraycopy(E,mCol*nCols,line,0,nCols);
												System.arraycopy(E,s*nCols,E,mCol*nCols,nCols);
												System.arraycopy(line,0,E,s*nCols,nCols);
											}
										break;
									}
							}
						// No usable pivot in this column means the matrix is treated as singular.
						if(s==nRows)
							throw new InputParseException("inverse matrix can't be found! Probably matrix is singular.");
						double element = A[mCol*nCols+mCol];
						for(int c=0;c<nCols;c++)
							{
								A[mCol*nCols+c] /= element;
								E[mCol*nCols+c] /= element;
							}
						int n = mCol + 1;
						while(n<nRows)
							{
								element = A[n*nCols+mCol];
								for(int c=0;c<nCols;c++)
									{
										A[n*nCols+c] -= A[mCol*nCols+c]*element;
										E[n*nCols+c] -= E[mCol*nCols+c]*element;
									}
								n++;
							}
					}
				// Backward pass: from the last column down to the second, rows above the unit
				// pivot are cleared, leaving A as the identity and E as the inverse.
				mCol = nCols - 1;
				while(mCol>0)
					{
						int n = mCol - 1;
						while(n>=0)
							{
								double element = A[n*nCols+mCol];
								for(int c=0;c<nCols;c++)
									{
										A[n*nCols+c] -= A[mCol*nCols+c]*element;
										E[n*nCols+c] -= E[mCol*nCols+c]*element;
									}
								n--;
							}
						mCol--;
					}
				inverseMatrix = new ArrayData(inputMatrix.aSize.clone(),E);
			}
		return inverseMatrix;
	}
/**
 * A 1x1 determinant is the element itself and a 2x2 is ad - cb from row-major [a b; c d]; larger
 * matrices use elimination on a copy.
 */
public static double determinant(ArrayData inputMatrix) throws ComponentNotFoundException, InputParseException
	{
		double result;
		
		if(inputMatrix.getDimension()!=2)
			throw new InputParseException("can't find inverse matrix: object is not a matrix!");
		int nRows = inputMatrix.aSize[0];
		int nCols = inputMatrix.aSize[1];
		if(nRows != nCols)
			throw new InputParseException("determinant can be calculated for square matrix only (N x N)!");
	
		if(nRows == 1)
			result = inputMatrix.aData[0];
		else
			if(nRows == 2)
				result = inputMatrix.aData[0]*inputMatrix.aData[3] - inputMatrix.aData[2]*inputMatrix.aData[1];
			else
				{
					// reduce to upper triangular form, tracking the sign of row swaps
					double[] A = inputMatrix.aData.clone();
					result = 1;
					double epsilon = 1E-8;
					double[] line = new double[nCols];
					for(int m=0;m<nCols-1;m++)
						{
							// Works upward through column m, clearing each row's entry with the
							// row just above it; adding a multiple of another row keeps the
							// determinant unchanged.
							for(int n=nRows-1;n>m;n--)
								{
									if(Math.abs(A[nCols*n+m])<epsilon)
										continue;
									else
										if(Math.abs(A[nCols*(n-1)+m])<epsilon)
											{
												System.arraycopy(A,nCols*(n-1),line,0,nCols);
												System.arraycopy(A,nCols*n,A,nCols*(n-1),nCols);
												System.arraycopy(line,0,A,nCols*n,nCols);
												result *= -1;
											}
										else
											{
												double k = -A[nCols*n+m]/A[nCols*(n-1)+m];
												for(int i=0;i<nCols;i++)
													A[nCols*n+i] += A[nCols*(n-1)+i]*k;
											}
								}
						}
					// Once the matrix is upper triangular, the determinant is the signed product
					// of its diagonal.
					for(int n=0;n<nRows;n++)
						result *= A[n*nCols+n];
				}
		return result;
	}
/**
 * Wraps a number in the scalar form used throughout: empty shape and a single data element.
 */
public static ArrayData wrapScalarValue(double value)
	{
		int[] size = new int[0];
		double[] data = new double[1];
		data[0] = value;
		return new ArrayData(size,data);
	}
}
