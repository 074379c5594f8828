package com.jalrero.dysolve.core.components;

import com.jalrero.dysolve.core.database.Action;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;
import com.jalrero.dysolve.core.database.InvalidArrayContentException;
import com.jalrero.dysolve.core.parser.Input;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

/**
 * This class models two-dimensional matrix object.
 * 
 * @see com.jalrero.dysolve.core.components.Array
 * @see com.jalrero.dysolve.core.components.Vector
 */
public class Matrix extends Array
{
	// array which can be used for initialization of
	// entries of the matrix
	private LinkedList<Variable> m_initList;
	
  // the distance from the top of the bounding box of the
	// entire component to the axis that separates the name
	// of the matrix and its indices
	private float m_cmpUpperHeight;
	
/**
 * Constructor.
 * 
 * @param	name of the matrix
 */
  public Matrix( String name )
  {
    super( name );
    m_initList = new LinkedList<>();		// create initialization array
    // Stays 0 until getComponentSize() is first called.
    m_cmpUpperHeight = 0;
  }

// FUNCTIONS AND METHODS //////////////////////////////
/**
 * This function calculates the value of a component for the given indices
 * using the data box of the component object. If the number of indices is
 * not two, or the element cannot be retrieved for the given indices, then
 * the method returns NaN.
 *
 * @param argumentList - array of indices of the entry
 * @return the value of the element of matrix (can be NaN)
 * @throws ComponentNotFoundException the matrix is not valid
 * @throws InputParseException the indices cannot be computed
 */	
	@Override
	public double computeScalarValue( LinkedList<Variable> argumentList )
					throws ComponentNotFoundException, InputParseException
	{
		// NaN is returned for a wrong index count or for indices that cannot be resolved.
		double result = Double.NaN;
		
		// check if matrix itself is valid
		if ( !isValid )
			throw new ComponentNotFoundException( 4, getName() );

		// check if number of indices is correct
		if ( argumentList.size() == 2 )
		{
		  try
		  {
  		  // retrieve the data element
        result = dataBox.getElement( ArrayData.computeArraySize( argumentList ) );
		  }
		  catch ( InvalidArrayContentException ie )
		  {
		    // wrong indices: the result stays NaN
		  }
		}

    return result;
	}

/**
 * This is a generic method to calculate the array. It handles empty
 * matrices and indices, and calls method computeScalarValue() directly.
 *
 * @param	argumentList - array containing the arguments
 * @return data box of the matrix
 * @throws ComponentNotFoundException the specified component does not exist
 * @throws InputParseException the number of indices is neither zero nor two,
 *													or a row or column index is out of bounds
 */
	@Override																	
  public ArrayData computeGenericValue( LinkedList<Variable> argumentList )
					throws ComponentNotFoundException, InputParseException
	{
	  ArrayData dt = null;
    
    // generate response based on the number of indices
    switch ( argumentList.size() )
    {
      // empty array
      case 0:
      	// create a copy of the data
        dt = new ArrayData( dataBox.getSize().clone(), dataBox.getData().clone()  );
      	break;			// exit
      
      // matrix with two indices
      case 2:
      {
      	// An empty index selects a whole row or column, and two empty indices select the whole
      	// matrix.
      	Variable arg1 = argumentList.get( 0 );		// first index
      	Variable arg2 = argumentList.get( 1 );		// second index
      	
        // empty indices
        if ( arg1.isEmpty() && arg2.isEmpty() )
        {
          // create a copy of the data
          dt = new ArrayData( dataBox.getSize().clone(), dataBox.getData().clone()  );
        }
      
        // empty first index
        else if ( arg1.isEmpty() )
        {
          // retrieve ID and offset
          int id = (int)arg2.computeVariable();			// column ID
          // The index typed by the user is shifted by the database index base before use. With an
          // offset of 1, column 3 becomes internal column 2.
          int offset = DataBase.getIndexBaseOffset();	// index base offset
       	  double[] scArray = getColumn( id - offset );  // retrieve data
       	  int[] size = {scArray.length, 1};							// make column matrix
      	  dt = new ArrayData( size, scArray );
        }
          
      	// empty second index
      	else if ( arg2.isEmpty() )
      	{
          // retrieve ID and offset
          int id = (int)arg1.computeVariable();			// row ID
          int offset = DataBase.getIndexBaseOffset();	// index base offset
         	// The row index is shifted by the same base offset as the column index. An
         	// out-of-range result throws -109 in getRow() rather than returning NaN.
         	double[] scArray = getRow( id - offset );  		// retrieve data
         	int[] size = {1, scArray.length}; 						// make row matrix
        	dt = new ArrayData( size, scArray );
      	}
      	
      	// single element of the matrix
        else
        {
        	// An empty size array marks a zero-dimensional (scalar) result holding one value. That
        	// value is NaN when the indices are wrong, because computeScalarValue() does not throw
        	// for bad indices.
        	int[] size = {};
          double[] data = {0};
          data[0] = computeScalarValue( argumentList );
          dt = new ArrayData( size, data );
        }

      	break;		// exit
      }
      
      // matrix with invalid number of indices
      default:
  		  // One index, or more than two, is rejected. Zero indices returns the whole matrix.
  		  throw new InputParseException( -109 );
      
    }

		return dt;
	}
  
/**
 * This method calculates the size of the component, which includes its name,
 * its indices, its initialization expression and either the entries of the
 * matrix (for matrices up to 10x10) or its dimensions. It also stores the
 * height of the component above the axis of the name.
 *
 * @param	dim		the dimension for which the calculation has to be done
 * @return the size of the component at dim dimension
 */
	@Override
	public float getComponentSize( int dim )
	{
		// get font metrics
		float symbolWidth = DataBase.getFontMetrics( 1, 1 );
		float symbolHeight = DataBase.getFontMetrics( 2, 1 );
		float indexBlockWidth = 0;
		float upperHeight = symbolHeight / 2;			// height over axis
		float lowerHeight = symbolHeight / 2;			// depth under axis
		
		// size of the name
		cmpDimension[0] = getName().length() * symbolWidth;
		cmpDimension[1] = symbolHeight;
		
		// size of the indices
		if ( !vectorList.isEmpty() )
		{
			float symbolWidth2 = DataBase.getFontMetrics( 1, 2 );
			float symbolHeight2 = DataBase.getFontMetrics( 2, 2 );
			for ( Vector index : vectorList )
				indexBlockWidth += index.getName().length() * symbolWidth2 + 2 * symbolWidth2;
			// The loop adds a two-character separator after every index, but one is drawn only
			// between indices. For indices "i" and "jk" with width 5: (5 + 10) + (10 + 10) - 10 =
			// 25.
			indexBlockWidth -= 2 * symbolWidth2;			// no separator after the last index
			// Subscripts sit a quarter symbol height below the axis plus their own height. This
			// matches the Y offset used when they are drawn.
			lowerHeight = symbolHeight2 + symbolHeight / 4;
		}
		cmpDimension[0] += indexBlockWidth;
		
		// size of the initialization expression
		if ( initTree != null )
		{
			// Three symbol widths are for the " = " string drawn before the expression.
			cmpDimension[0] += 3 * symbolWidth + initTree.getSize( 1, 1 );
			float height3 = initTree.getSize( 1, 3 );
			float height2 = initTree.getSize( 1, 2 );
			upperHeight = Math.max( upperHeight, height3 );
			// height2 - height3 is the depth of the expression below its axis.
			lowerHeight = Math.max( lowerHeight, height2 - height3 );
		}
		
		float blockWidth = 0;
		float blockHeight = 0;
		int nRows = getSize()[0];
		int nCols = getSize()[1];
		
		// size of the matrix entries
		if ( nRows <= 10 && nCols <= 10 )
		{
			for ( int j = 0; j < nCols; j++ )
			{
				float columnWidth = 0;
				for ( int i = 0; i < nRows; i++ )
				{
					String str;
					try
					{
						str = DataBase.getStringResult( getElement( i, j ) );
						
						// correct -0 to 0
						if ( str.equals( "-0" ) )
							str = "0";
					}
					catch ( InvalidArrayContentException ia )
					{
						// An element that cannot be read is measured and drawn as "0".
						str = "0";
					}
					columnWidth = Math.max( columnWidth, str.length() * symbolWidth );
				}
				blockWidth += columnWidth;
				
				// add separator
				if ( j != nCols - 1 )
					blockWidth += 2 * symbolWidth;
			}
			// Rows are one symbol height each, with a half-height gap between them. For 3 rows and
			// height 10: 10 + 5 + 10 + 5 + 10 = 40.
			for ( int i = 0; i < nRows; i++ )
			{
				blockHeight += symbolHeight;
				if ( i != nRows - 1 )
					blockHeight += symbolHeight / 2;
			}
			blockWidth += 2 * symbolWidth;					// brackets
			// The entry block is centered on the name axis, so each half of it extends the height
			// above and below.
			upperHeight = Math.max( upperHeight, blockHeight / 2 );
			lowerHeight = Math.max( lowerHeight, blockHeight / 2 );
			cmpDimension[0] += 3 * symbolWidth + blockWidth;
		}
		// size of the dimensions of a huge matrix
		else if ( initTree == null )
		{
			// For a matrix drawn as {NxM}, five symbol widths cover the brackets, the 'x' and the
			// spacing; the digits are added below. For 120x7: 5 + 3 + 1 = 9 symbol widths.
			blockWidth += 5 * symbolWidth;
			blockWidth += Integer.toString( nRows ).length() * symbolWidth;
			blockWidth += Integer.toString( nCols ).length() * symbolWidth;
			cmpDimension[0] += blockWidth;
		}
		
		cmpDimension[1] = upperHeight + lowerHeight;
		// getComponentPrimitives() reads this value as the axis position. It is only current after
		// getComponentSize() has run.
		m_cmpUpperHeight = upperHeight;
		// dim is 1-based: 1 is width and 2 is height.
		return cmpDimension[dim - 1];
	}
	
/**
 * This method defines a rectangle that bounds the array argument of a matrix 
 * object (in the initialization list context). The rectangle will be used 
 * for drawing a frame around this array, as well as for calculating the size of
 * the frame that framed the whole function expression.
 *
 * @see com.jalrero.dysolve.core.components.GraphicUnit
 * @param	fontType	specifies the size and type of the font
 * @param	argList		the array of arguments to the function
 * @param	dim				the dimension for which the calculation has to be done
 * @return the size of the instance at dim dimension
 */
	@Override
	public float getInstanceSize( int fontType, LinkedList<Variable> argList, 
																	int dim )
	{
    float dimension[] = new float[3];		// new size
    
    // get font metrics
    float symbolWidth = DataBase.getFontMetrics( 1, fontType );
    float symbolHeight = DataBase.getFontMetrics( 2, fontType );

    // for a named matrix return the size of its name
    if ( !getName().isEmpty() )
    {
	    dimension[0] = getName().length() * symbolWidth;		// width
	    dimension[1] = symbolHeight;						// height
	    // The third dimension is the height above the axis, taken here as half the symbol height.
	    dimension[2] = symbolHeight / 2;					// extension to upper height
    }
    // elsewhere calculate bounding box for the initialization array
    else
    {
      // With an empty initialization list, only the margin and brackets contribute to the width,
      // and the heights stay 0.
      float totalWidth, totalUpperHeight, totalLowerHeight;	// overall sizes (including upper height)
      
    	totalWidth = 2 * symbolWidth + 6;								// left margin + brackets
    	totalUpperHeight = 0;												// resets the height
      totalLowerHeight = 0;
      
      // run through all expressions
      for ( Variable var : m_initList )
      {
        // calculate sizes of expression
        Tree tree = var.getTree().getFirst();
        totalWidth += tree.getSize( 1, 1 );									// add width
   			if ( var != m_initList.getLast() )
   				totalWidth += 2 * symbolWidth;							 	// separator
        float height3 = tree.getSize( 1, 3 );					// height over axis
        float height2 = tree.getSize( 1, 2 );					// total height
      	totalUpperHeight = Math.max( totalUpperHeight, height3 );
      	// The height above the axis and the depth below it are maximized separately, so the
      	// entries line up on a common axis.
      	totalLowerHeight = Math.max( totalLowerHeight, height2 - height3 );
      }
      
      // store results into dimension array
      dimension[0] = totalWidth;											// total width
      dimension[1] = totalUpperHeight + totalLowerHeight;						// total height
      dimension[2] = totalUpperHeight;									// height over axis
    }

    // dim runs from 1 to 3: width, total height, and height above the axis.
    return dimension[dim - 1];
	}
  
/**
 * This method defines graphic primitives that comprise the component. The 
 * primitives also defines the exact position of the component on the screen.
 *
 * @see com.jalrero.dysolve.core.components.GraphicUnit
 * @return the matrix's primitives
 */
	@Override
	public LinkedList<GraphicUnit> getComponentPrimitives( )
	{
  	// clear all primitives
    cmpGraphicPrimitives.clear();
    
    // do not proceed if this is predefined or empty matrix
    if ( isPredefined() || isEmpty() )
    	return cmpGraphicPrimitives;

    // get font metrics and starting position of the expression
    float symbolWidth = DataBase.getFontMetrics( 1, 1 );
    float symbolHeight = DataBase.getFontMetrics( 2, 1 );
    float scale = DataBase.getDisplayScaleFactor();
    float thickness = DataBase.getFontStyleFactor();
    int nRows = getSize()[0];
    int nCols = getSize()[1];
    float X = 0;													// x-offset of the name
    // This call must stay before Yn is read, because it refreshes m_cmpUpperHeight.
    float height = getComponentSize( 2 );		// also updates the upper height
    float Yn = m_cmpUpperHeight;				// axis that divides name and data
		
		// add the name of the component
  	int colorID = isValid ? 105 : 108;
		cmpGraphicPrimitives.add( new GraphicUnit( getName(), 1, 
          												X, symbolHeight / 2 + Yn, colorID ) );
   	X += getName().length() * symbolWidth;
    
    // add name of indices to the name
    if ( !vectorList.isEmpty() )
    {
    	float symbolWidth2 = DataBase.getFontMetrics( 1, 2 );
     	float symbolHeight2 = DataBase.getFontMetrics( 2, 2 );
    	// The baseline of the subscript indices lies below the axis by a quarter symbol height
    	// plus the subscript height.
    	float Y = symbolHeight / 4 + Yn + symbolHeight2;					// offset from the axis
	    for ( Vector var : vectorList )
	    {	
	    	cmpGraphicPrimitives.add( new GraphicUnit( var.getName(), 
	    					2, X, Y, 101 ) );
	    	X += var.getName().length() * symbolWidth2;						// field's width
	      if( var != vectorList.getLast() )
	      {
	      	cmpGraphicPrimitives.add( new GraphicUnit( ", ", 2, 
	      								X, Y, 101 ) );
	      	X += 2 * symbolWidth2;								// separator's width
	      }
	    }
    }
    
    // add initialization expression if any
    if ( initTree != null )
    {
    	// add equal sign
    	cmpGraphicPrimitives.add( new GraphicUnit( " = ", 1, 
                                X, Yn + symbolHeight / 2, 101 ) );
     	X += 3 * symbolWidth;
     	
     	// add initialization expression
   		cmpGraphicPrimitives.addAll( initTree.getPrimitives( 1, X, Yn ) );
   		X += initTree.getSize( 1, 1 );
    }
    
    // proceed with matrix itself
    if ( nRows <= 10 && nCols <= 10 )
    {
	    // insert equal sign
	   	cmpGraphicPrimitives.add( new GraphicUnit( " = ", 1, 
	                                  X, Yn + symbolHeight / 2, 101 ) );
	   	X += 3 * symbolWidth;
	    
	    // opening bracket
	    cmpGraphicPrimitives.add( new GraphicUnit( X, Yn + 2, 0.5f * symbolWidth, 
	   						height, 1, thickness * scale, 101 ) );
	    X += symbolWidth;
	   
	    // loop through the array columns and generate fields
	    for ( int j = 0; j < nCols; j++ )
	    {
	    	float Y = symbolHeight / 2 + 1;		// initial vertical offset to the column
	    	float width = 0;					// resets the column width
	    	
	    	// run through the column and set width to the max
	      for ( int i = 0; i < nRows; i++ )
	      {
	      	String str;
	      	try
	      	{
	      		// get string value for the component
	      		str = DataBase.getStringResult( getElement( i, j ) );
	      		
	      		// correct -0 to 0
	      		if ( str.equals( "-0" ) )
	      			str = "0";
	      	}
	      	catch ( InvalidArrayContentException ia )
	      	{
	      		str = "0";
	      	}
	      	
	      	// get width of the column by max of all elements
	      	width = Math.max( width, str.length() * symbolWidth );
	      }
	      
	      // run through the column's elements and place them into fields
	      for ( int i = 0; i < nRows; i++ )
	      {
	      	String str;
	      	try
	      	{
	      		// get element for the component
	      		str = DataBase.getStringResult( getElement( i, j ) );
	      		
	      		// correct -0 to 0
	      		if ( str.equals( "-0" ) )
	      			str = "0";
	      	}
	      	catch ( InvalidArrayContentException ia )
	      	{
	      		str = "0";
	      	}
	      	
	        // calculate and set up x-offset
	        float dw = ( width - str.length() * symbolWidth ) / 2;
		    		
	      	// generate field's primitive
		    cmpGraphicPrimitives.add( new GraphicUnit( str, 1, 
										X + dw, Y + symbolHeight / 2, 101 ) );
	    	// Each row advances by 1.5 symbol heights, which matches the row height plus
	    	// half-height gap summed in getComponentSize().
	    	Y += symbolHeight / 2 + symbolHeight;							// move vertical offset to the next row
	      }
	    	X += width;		// move x-offset to the next column
	      
	      // add separator
	      if ( j != nCols - 1 )
	      {
		    	X += 2 * symbolWidth;
	      }
	    }
	
	    // close the matrix with closing bracket
	    X += symbolWidth;
	    cmpGraphicPrimitives.add( new GraphicUnit( X, Yn + 2, 0.5f * symbolWidth, 
	   						height, 2, thickness * scale, 101 ) );
    }
    // for huge matrix without initialization expression - just print it as {NxM}
    else if ( initTree == null )
    {
    	// add opening bracket
    	X += symbolWidth / 2;
    	cmpGraphicPrimitives.add( new GraphicUnit( "\u007b", 1, 
										X, Yn + symbolHeight / 2, 101 ) );
    	X += 1.5f * symbolWidth;
    	
    	// add number of rows, 'x' and number of columns
    	int rows = getSize()[0];
    	cmpGraphicPrimitives.add( new GraphicUnit( Integer.toString( rows ), 
    			1, X, Yn + symbolHeight / 2, 101 ) );
    	X += Integer.toString( rows ).length() * symbolWidth + 0.25f * symbolWidth;
    	cmpGraphicPrimitives.add( new GraphicUnit( "x", 
    			1, X, Yn + symbolHeight / 2, 101 ) );
    	X += 1.25f * symbolWidth;
    	int columns = getSize()[1];
    	cmpGraphicPrimitives.add( new GraphicUnit( Integer.toString( columns ), 
    			1, X, Yn + symbolHeight / 2, 101 ) );
    	X += Integer.toString( columns ).length() * symbolWidth + symbolWidth / 2;
    	
    	// close bracket
    	cmpGraphicPrimitives.add( new GraphicUnit( "\u007d", 1, 
										X, Yn + symbolHeight / 2, 101 ) );
    }
    	
		return cmpGraphicPrimitives;
	}
	
/**
 * This method creates list of graphic primitives that represent a matrix 
 * object (in the initialization list context). A named matrix is
 * represented by its name, otherwise the initialization list is drawn
 * in curly brackets.
 *
 * @see com.jalrero.dysolve.core.components.GraphicUnit
 * @param	fontType	specifies the size and type of the font
 * @param	argList		the array of arguments to the function
 * @param	xo				the horizontal position of the function's argument
 * @param	yo				the vertical position of the function's argument
 * @return the primitives for this function
 */
	@Override
	public LinkedList<GraphicUnit> getInstancePrimitives( int fontType, 
            LinkedList<Variable> argList, float xo, float yo )
	{
	 	LinkedList<GraphicUnit> labeledInstance = new LinkedList<>();
	 	float symbolWidth = DataBase.getFontMetrics( 1, fontType );
	 	float symbolHeight = DataBase.getFontMetrics( 2, fontType );
    
    // put name if any
    float Y = yo + symbolHeight / 2;
    float X = xo;
    if ( !getName().isEmpty() )
    {
    	int penColor = isValid ? 101 : 108;
    	
    	// add the name of the component to the instance
    	labeledInstance.add( new GraphicUnit( getName(), 
                                              fontType, X, Y, penColor ) );
    }
    // put initialization list
    else
    {
    	// add opening bracket
    	Y = symbolHeight / 2 + yo - 1;
    	labeledInstance.add( new GraphicUnit( "{", fontType, X, Y, 101 ) );
    	// The three-unit margin plus one symbol width matches the 2 * symbolWidth + 6 allowance in
    	// getInstanceSize().
    	X += 3 + symbolWidth;
    	
    	// run through arguments and set up expressions and separators
      for ( Variable var : m_initList )
      {
        Tree tree = var.getTree().getFirst();
      	labeledInstance.addAll( tree.getPrimitives( fontType, X, yo ) );
      	X += tree.getSize( fontType, 1 );

      	if ( var != m_initList.getLast() )
      	{
	      	// The separator drawn depends on the entry's label. Any other label draws nothing but
	      	// still takes up the same space.
	      	switch ( var.getLabel() )
	      	{
	      		case Input.COMMA:
	       			labeledInstance.add( new GraphicUnit( ",", fontType, 
	      													X, Y, 101 ) );
	       			break;
	      		case Input.SEMICOLON:
	       			labeledInstance.add( new GraphicUnit( ";", fontType, 
	              	                              X, Y, 101 ) );
	       			break;
	      		case Input.COLON:
	       			labeledInstance.add( new GraphicUnit( ":", fontType, 
	              	                              X + symbolWidth / 2, Y, 101 ) );
	       			break;
	      		default:
	       			break;
	      	}
	      	// The gap is two symbol widths for every label, matching the separator width in
	      	// getInstanceSize().
	      	X += 2 * symbolWidth;
      	}
      }

      // add closing bracket
    	labeledInstance.add( new GraphicUnit( "}", fontType, 
                                              X + 3, Y, 101 ) );
    }
		
		return labeledInstance;
	}
	
/**
 * This method validates the matrix object. An unnamed matrix creates its
 * data box from the initialization list, a named matrix is replaced by
 * the matrix with the same name from the database.
 *
 * @param	clientComponent	the component that had called this method
 * @param	useInitializationArray an additional flag, not used by matrices
 * @param	setValidByDefault	determined whether the component should be
 *							set to valid automatically without any parsing
 * @return the component itself or the existing matrix from the database
 * @throws InputParseException the matrix's data cannot be created from the
 *                             initialization list
 * @see	com.jalrero.dysolve.core.database.DataBase
 */
	@Override
	public MathUnit validateInstance( MathUnit clientComponent, int useInitializationArray,
                                                    boolean setValidByDefault )
										throws InputParseException
	{
		MathUnit result = this;						// starts with input component
		// With setValidByDefault, no parsing is done and the data box is left untouched.
		if ( setValidByDefault )
		{
			isValid = true;						// set valid
		}
		else if ( getName().isEmpty() )		// initialization list
		{
      // parse dynamic data
      if ( DataBase.dynamicArraysOn() )
      {
	      // check that all arguments (including nested arrays) are scalar
	      isValid = Input.validateArguments( m_initList, null );

	      // communicate validity to the client component
	      if ( clientComponent != null )
	        clientComponent.isValid = isValid & clientComponent.isValid;

	      // create data box
	      if ( isValid )
	      {
 		      try
		      {
            // generate abstract array
            ArrayData array = ArrayData.createAbstractArray( m_initList );
            
            // convert top vector to matrix if necessary
     	      array = ArrayData.convertVectorToMatrix( array );
            
            // overwrite data box
		        setData( array );
		      }
		      catch ( InvalidArrayContentException ia )
		      {
		  		  throw new InputParseException( -109 );
		      }
		      
		      // report invalid component
				  catch ( ComponentNotFoundException cnf )
				  {
				  	throw new InputParseException( cnf.toString() );
				  }
	      }
      }
      else
      {
        // With dynamic arrays off, an initialization list is marked valid without building any
        // data.
        isValid = true;						// array is always valid
      }
		}
		
		// named matrix
		else
		{
			// check if current matrix exists in the database
			MathUnit matrix = DataBase.getComponent( getName() );
			if ( matrix == null || !( matrix instanceof Matrix ) )
			{
				// add name of the invalid matrix to global uninitialized array
				DataBase.addInvalidComponentName( toString() );
				isValid = false;			// otherwise set invalid
				
				// communicate validity to the client component
	      if ( clientComponent != null )
	        clientComponent.isValid = false;
			}
		  // otherwise reassign reference to existing matrix
			else
			{
				// validate existing matrix
				if ( !matrix.isValidated )
				{
					matrix.validateComponent();
					matrix.isValidated = true;						// set validity flag
				}
				// Callers must use the returned unit: for a named matrix it is the database
				// instance, not this object.
				result = matrix;
			}
		}
	
		return result;
	}

/**
 * This method sets the internal data array of the matrix from the
 * initialization expression, which must compute to a scalar.
 *
 * @param	parentClause	the directive that represents the entire assignment 
 *							expression
 * @param	rValue			the right-hand side of the assignment expression
 * @return the new matrix, or null if an existing matrix was overwritten
 * @throws InputParseException the right-hand side is not fully defined,
 *								does not compute to a scalar, or the data cannot be set
 */
	@Override
	public MathUnit setValue( Action parentClause, Tree rValue )
		throws ComponentNotFoundException, InputParseException
	{
		// set action
		parentClause.setAction( 6 );
		
		// validate
		isValid = rValue.validate( parentClause.getClientComponent( this ) );
		if ( !isValid )
			throw new InputParseException( "initializing expression must be fully defined!" );
		
		// calculate the expression to check the size of the result
		switchToCalculationMode( vectorList, true );
		// The result is computed only to check its dimension. The calculation mode is switched
		// back right after, also when the computation fails.
		ArrayData scData;
		try
		{
			scData = rValue.computeGenericValue( );
		}
		finally
		{
			switchToCalculationMode( vectorList, false );
		}
		
		// proceed if result of the expression is scalar
		if ( scData.getDimension() == 0 )
		{
	    // setup new internal array
      try
      {
        // setup matrix data box
        ArrayData data = ArrayData.createAbstractArray( rValue, vectorList );
        setData( data );    
      }
      catch ( InvalidArrayContentException ve )
      {
        throw new InputParseException( -109 );
      }
      
      // create a new matrix or assign existing one
      MathUnit newMatrix = createNewMatrix( parentClause, rValue );
 	  	
	  	// A null return means an existing matrix took the data; parentClause.targetComponent then
	  	// points to it.
	  	return newMatrix;
		}

		// throw an exception if result of the expression is not scalar
  	throw new InputParseException( "initializing expression must be scalar!" );
	}
	
/**
 * This method resets the data box of the matrix to the given one. This method
 * performs a more strict check than the method in the 'Array' class by ensuring
 * that the new data box is a matrix.
 *
 * @param	newData		the data box to be reset to the matrix's one
 * @throw InvalidArrayContentException the data box is not two-dimensional
 * @see		com.jalrero.dysolve.core.components.ArrayData
 */
	@Override
	public void setData( ArrayData newData ) throws InvalidArrayContentException
	{
		// check if the array passed as the argument is matrix
		if ( newData.getDimension() != 2 )
			throw new InvalidArrayContentException();
		// reset the data box to the new value
		else
			dataBox = newData;
	}
	
	/**
	 * This method resets the size of the internal data array to the given value.
	 * 
	 * @param	newSize the size to be set to 
	 * @throw InvalidArrayContentException the new size is not 2D.
	 */
	@Override
	public void setSize( int[] newSize ) throws InvalidArrayContentException
  {
  	// check validity of new size
		if ( newSize.length != 2 )
			throw new InvalidArrayContentException();
		
		// reset the size
		dataBox.setSize( newSize );
	}

/**
 * This method returns the size of the matrix's data box.
 * 
 * @return	the size of the matrix
 */
	@Override
	public int[] getSize()
  {
		return dataBox.getSize();
	}

/**
 * This method resets the data, indices and initialization expression of the
 * current matrix to that of a given array.
 *
 * @param	array		the array whose data replaces the matrix's one
 * @throw InvalidArrayContentException the data box of the array is not
 * 															two-dimensional
 * @see		com.jalrero.dysolve.core.components.ArrayData
 */
	@Override
	public void replaceData( Array array ) throws InvalidArrayContentException
	{
    ArrayData newData = array.getDataBox();
    
		// check if the array passed as the argument is a matrix
		if ( newData.getDimension() != 2 )
			throw new InvalidArrayContentException();

    // reset the data box to the new value
    dataBox = newData;
    
    // reset the vector array
    vectorList.clear();
    if ( !array.vectorList.isEmpty() )
    	vectorList.addAll( array.vectorList );
    
    // reassigning tree
    initTree = array.initTree;
	}

/**
 * This method sets the array's modified flag to given value
 * 
 * @param	mode		the value of the flag to reset to
 */
	@Override
	public void setModified( boolean mode )
	{
		isModified = mode;		// set the flag
		
	  // clear indices, initialization expression and input lines
		if ( mode )
		{
      vectorList.clear();
      initTree = null;
      setInputLines( null );		// reset input lines
		}
	}

/**
 * This method returns value of the array's modified flag.
 * 
 * @return	the value of the modified flag
 */
	@Override
	public boolean isModified( )
	{
		return isModified;
	}

// PROTECTED AND PRIVATE FUNCTIONS AND METHODS /////////////////////////////////////

/**
 * This method returns the value of the whole component in the form
 * of a single string "name{}". It is used for error reporting.
 * 
 * @return	the name of the component followed by curly brackets
 */
	@Override
	public String toString( )
	{
		// print out the name and separator
		return getName() + "{}";
	}

/**
 * This method creates a new matrix if it does not exist in the global
 * database. If the component with the given name exists and it is a matrix 
 * then replace its data with parsed one. When this method is called its data 
 * array has been already set up (through the 'setData()' method).
 *
 * @param	parentClause	the higher level directive the matrix was called from
 * @param	rValue			the right-hand side of the assignment expression
 * @return	the reference to the just created matrix, or null if an existing
 *          matrix was overwritten
 * @throws	ComponentNotFoundException the referred component does not exist
 * @exception InputParseException the data cannot be set to the existing matrix
 * @see		com.jalrero.dysolve.core.database.DataBase
 */
	MathUnit createNewMatrix( Action parentClause, Tree rValue ) 
		throws ComponentNotFoundException, InputParseException
	{
		MathUnit mathUnit = this;

		// save initialization expression
		initTree = rValue;
		
		// check if component has the same name in the global database
		MathUnit existingUnit = DataBase.getComponent( getName() );
    if ( existingUnit != null )
    {
			// proceed to replace matrix data if existing component is a matrix
      if ( existingUnit instanceof Matrix )
      {
       	try
       	{
        	// set new data to the existing component and overwrite it
	        ((Array)existingUnit).replaceData( this );
          ((Matrix)existingUnit).setModified( false );
	        existingUnit.setInputLines( parentClause.getInputLines() );			// add input lines
	        parentClause.targetComponent = existingUnit;
	        // null tells setValue() and its caller that the existing matrix now holds the data and
	        // this object is not registered.
	        mathUnit = null;																// signal null to the calling routine
       	}
        catch ( InvalidArrayContentException ix )
        {
  		  	throw new InputParseException( -109 );
        }
      }
    	// otherwise (if component with this name exists but of a different
      // type) remove the component from DB
    	else
        DataBase.removeComponent( existingUnit );
    }

    // proceed with matrix itself
    if ( mathUnit != null )
    {
	    parentClause.targetComponent = this;
	    
	    // update input lines
	    setInputLines( parentClause.getInputLines() );		// add input lines
    }
    
		return mathUnit;
	}
	
/**
 * This method resets initialization vector to the one or clears it if
 * the input vector is null.
 * 
 * @param	array the input vector
 */
	public void setInitializationList( LinkedList<Variable> array )
	{
		// reset array content
		m_initList.clear();
		// A null or empty list only clears the stored list. A non-empty list also drops the
		// indices and the initialization expression.
		if ( array != null && !array.isEmpty() )
		{
			m_initList.addAll( array );
			vectorList.clear();				// cannot have nonempty indices and initn. expr.
			initTree = null;
		}
		// This clears only the modified flag and does not touch the list just set.
		setModified( false );
	}
	
/**
 * This method returns data array of the matrix.
 * 
 * @return	the array's elements were stacked in 1D array
 */
	public double[] getData( )
	{
		return dataBox.getData();
	}
	
/**
 * This method returns the number of rows in the matrix.
 * 
 * @return	the number of rows
 */
	public int getNumOfRows( )
	{
		return dataBox.getSize()[0];
	}
	
/**
 * This method returns the number of columns in the matrix.
 * 
 * @return	the number of columns
 */
	public int getNumOfColumns( )
	{
		return dataBox.getSize()[1];
	}
	
/**
 * This method returns a row-vector given a row index.
 * 
 * @param	index	the row number
 * @return	a copy of the row
 * @throws	InputParseException the array is empty or index is out of bounds
 */
	private double[] getRow( int index ) throws InputParseException
	{
		// throw an exception if matrix is empty
		if ( isEmpty() )
			throw new InputParseException( "Matrix \"" + getName() + "\" is empty" );
		
		// retrieve row
		if ( index < 0 || index + 1 > getNumOfRows() )
  		throw new InputParseException( -109 );
		int n = getNumOfColumns();
		double[] dt = new double[n];		// array for the row
		// Data is stored row by row, so row index starts at index * n. For a 3x4 matrix, row 2 is
		// copied from positions 8 to 11.
		System.arraycopy( dataBox.getData(), index * n, dt, 0, n );
		return dt;
	}

/**
 * This method returns a column-vector given a column index.
 * 
 * @param	index	the column number
 * @return	a copy of the column vector
 * @throws	InputParseException the array is empty or index is out of bounds
 */
	private double[] getColumn( int index ) throws InputParseException
	{
		// throw an exception if matrix is empty
		if ( isEmpty() )
			throw new InputParseException( "Matrix \"" + getName() + "\" is empty" );
		
		// retrieve column
		int n = getNumOfColumns();
		// Valid column indices run from 0 to n - 1.
		if ( index < 0 || index + 1 > n )
  		throw new InputParseException( -109 );
		double[] dt = new double[getNumOfRows()];		// array for the column
		for ( int i = 0; i < dt.length; i++ )
			dt[i] = dataBox.getData()[i * n + index];
		return dt;
	}

/**
 * This method returns an element from the matrix if given certain indices.
 * 
 * @param	i					the row number
 * @param	j					the column number
 * @return	the element of the matrix
 * @throws	InvalidArrayContentException the indices are wrong
 */
	private double getElement( int i, int j ) throws InvalidArrayContentException
	{
		int[] indices = {i, j};
		return dataBox.getElement( indices );
	}
}
