/*
 * Wraps a MathUnit in an Android View: it copies the unit's GraphicUnit primitives into a local
 * list, sizes itself from the unit through RelativeLayout params, and replays the primitives on
 * the canvas in onDraw with one shared Paint. Position and size live in the layout params'
 * margins, width and height, which setPosition, getPosition and getDimension read or change. The
 * view must therefore carry RelativeLayout params before those calls or a runtime
 * updateGraphicPrimitives call. A tap toggles a private selection flag, notifies the parent sheet
 * and repaints with a highlight; without a sheet, touches are ignored.
 */
package com.jalrero.dysolve.session.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalrero.dysolve.MainFrame;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Plot2D;

import java.util.LinkedList;

public class ItemWrapper extends View {

	// -------------------------------------------------------------------------   
	private boolean enforcedDimension;
	private MathUnit targetComponent;
	/**
	 * Snapshot of the target's primitives, replaced by updateGraphicPrimitives and read by onDraw.
	 */
	private LinkedList<GraphicUnit> graphicPrimitives;
	/**
	 * One Paint reused for every primitive: each case sets its own style, and stroked cases
	 * restore the stroke width afterwards, but color, text size and skew carry over between items.
	 */
	private Paint drawingTool;
	/**
	 * Multiplies the border offset and the font sizes so they follow the device's text scaling.
	 */
	private float displayScaleFactor;
	/**
	 * Scratch rectangle overwritten by every arc drawn in onDraw.
	 */
	private RectF parenthesesBounds;
	private boolean isSelected;
	/**
	 * Touch-down and touch-up coordinates as {x, y}, compared to tell a tap from a drag.
	 */
	private float[] mousePos1, mousePos2;
	/**
	 * Null for views not created in a MainFrame, which disables touch handling.
	 */
	private SheetCanvas parentSheet;
	private static final int SELECTED_ITEM_COLOR = Color.parseColor("#6CD3FF");
	// -------------------------------------------------------------------------   
	
	// Constructor
	public ItemWrapper(Context context) {
		// Here targetComponent and parentSheet stay null, so touches are ignored until a target is
		// set.
		super(context);								
		init(context);	
	}			
	
	// Constructor
	public ItemWrapper(Context context, MathUnit targetComponent) {
		super(context);				
		if (context instanceof MainFrame) // Runtime component
			this.parentSheet = ((MainFrame) context).workSheet;
		else this.parentSheet = null;	// Preview components on the sidebar	
		
		this.targetComponent = targetComponent;
		init(context);								
	}	


/**
 * Initialize internal data
 *
 * @param context
 */
	private void init(Context context) {
		DisplayMetrics metrics = context.getResources()
								  .getDisplayMetrics(); // Extract Android display data										
		// scaledDensity includes the user's font-size preference, not only screen density.
		this.displayScaleFactor = metrics.scaledDensity; 
		// When true, updateGraphicPrimitives leaves the layout size alone, so previews keep the
		// size they were given.
		this.enforcedDimension = (context instanceof PlotPreviewPanel );
		this.graphicPrimitives = new LinkedList<GraphicUnit>();
		this.drawingTool = new Paint(Paint.ANTI_ALIAS_FLAG);				
		this.parenthesesBounds = new RectF();
		this.isSelected = false;	
		this.mousePos1 = new float[2];
		this.mousePos2 = new float[2];		  
	}	

/**
 * Set the graphics-enabled component to be drawn and refresh its primitives
 *
 * @param   component the graphics-enabled object, ignored when null
 */
	public void setTargetComponent(MathUnit component) {
		// A null argument keeps the previous target and its primitives.
		if (component == null) return;
		
		this.targetComponent = component;
		// For a runtime view this also resizes it, so layout params must already be set.
		this.updateGraphicPrimitives();		
	}
	
	/**
	 * Change the spatial location of the graphical element
	 *
	 * @param left, top new absolute location (in parent container), -1 if unchanged
	 * @param deltaX, deltaY new relative shifts  	
	 */	
	
public void setPosition(int left, int top, int deltaX, int deltaY) {
	// The cast requires RelativeLayout.LayoutParams on this view.
	RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
	
	// Only when both deltas are zero is the call absolute, and then only one axis changes: left
	// wins unless it is -1. For example setPosition(10, 20, 0, 0) sets leftMargin to 10 and leaves
	// topMargin unchanged.
	if ((deltaX == 0)&&(deltaY == 0))  // Absolute movement type
	{
		// X pos change
		if (left != -1) 
			lParams.leftMargin = left;
		else // Y pos change
			if (top != -1) 
				lParams.topMargin = top;
	}
    
    else // Relative movement type
    {
    	// Relative moves ignore left and top; setPosition(-1, -1, 5, -3) shifts right by 5 and up
    	// by 3.
    	lParams.leftMargin += deltaX;  	
    	lParams.topMargin += deltaY; 
    }	
    // Margins changed in place take effect only after a new layout pass.
    this.requestLayout();
}
	
/**
 * Retrieves a (x,y) position of the graphical component
 *
 * @param coor  - x or y tag
 * @return position - coordinate of a given tag
 */	

public int getPosition(int coor) {
	RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

	int position = 0;
	// Any tag other than the two KEY constants yields 0, which cannot be told apart from a zero
	// margin.
	switch (coor)
	{
	case KEY.SET_X_LOCATION: 
		position = lParams.leftMargin;
		break;
	case KEY.SET_Y_LOCATION:
		position = lParams.topMargin;
		break;
	}
	return position;
}

public Rect getDimension() {
	RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
	// Width and height are those set by updateGraphicPrimitives, so the rectangle is only
	// meaningful after it has run.
	return new Rect(lParams.leftMargin, lParams.topMargin, 
					lParams.leftMargin + lParams.width,
					lParams.topMargin + lParams.height );
}


public MathUnit getTargetComponent() {
	return this.targetComponent;
}

/**
 * Overrides View selection without calling super, so the View's own selected state is not changed.
 */
@Override
public void setSelected(boolean selectionState) {this.isSelected = selectionState;}

@Override
public boolean isSelected() {return this.isSelected;}

/**
 * Toggle selection of the component on a tap and notify the parent sheet
 *
 * @param event
 * @return
 */

@Override
public boolean onTouchEvent(MotionEvent event) {	
	// Returning false leaves the event unconsumed.
	if (parentSheet == null) return false; // Sheet reference was not set, skipping
	        
	switch (event.getAction()) 
	{
	case MotionEvent.ACTION_DOWN:
		this.mousePos1[0] = event.getX();
		this.mousePos1[1] = event.getY();
		break;
	case MotionEvent.ACTION_UP:
		this.mousePos2[0] = event.getX();
		this.mousePos2[1] = event.getY();
		
		// Treat the touch as a tap only if the finger barely moved
		float touchTolerance = 2f;
		// A tap needs both axes to move under 2 pixels: down at (10,10), up at (11.5,10) counts;
		// up at (12,10) does not.
		if (   (Math.abs(this.mousePos2[0] - this.mousePos1[0]) < touchTolerance)
			&& (Math.abs(this.mousePos2[1] - this.mousePos1[1]) < touchTolerance) )
		{
			this.isSelected = this.isSelected ? false : true;	
					
			// The sheet is told after the flag flips, so it sees the new state.
			this.parentSheet.updateSelection();
			this.invalidate();
		}
		break;
	}
	return super.onTouchEvent(event);
}


public void updateGraphicPrimitives() {	
	RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
	// lParams are valid only when the renderable element is runtime component on the sheet
   
	if (!this.enforcedDimension) { // runtime component
		// Adds a margin of 4 scaled pixels; at scaledDensity 2 a 100 by 40 component gets 108 by
		// 48. Plot2D gets no margin. Size argument 1 feeds width and 2 feeds height.
		int borderOffset = (int) (4 * this.displayScaleFactor);
		if (this.targetComponent instanceof Plot2D) borderOffset = 0;
		lParams.width = (int) this.targetComponent.getComponentSize(1) + borderOffset;
		lParams.height = (int) this.targetComponent.getComponentSize(2) + borderOffset;
	}

	// Clearing first means repeated calls replace rather than append primitives.
	this.graphicPrimitives.clear();
	if (this.targetComponent != null) {
		this.graphicPrimitives.addAll(this.targetComponent.getComponentPrimitives());  			    
		this.requestLayout();
	}	
}

@Override
public void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	
	// The highlight fills the whole view before the primitives, so they draw on top of it.
	if(this.isSelected)
		canvas.drawColor(SELECTED_ITEM_COLOR); 		
	
	// Set font and style parameters
	this.drawingTool.setTypeface( FNT.getFont() );
	
	// Italic and Bold_Italic add a -0.25 skew, Bold and Bold_Italic add fake bold; any other style
	// string draws plain.
	String style = FNT.getStyle();
	if ((style.equals("Italic"))||(style.equals("Bold_Italic")))
		this.drawingTool.setTextSkewX(-0.25f);
	else this.drawingTool.setTextSkewX(0f);
	
	if ((style.equals("Bold"))||(style.equals("Bold_Italic")))
		this.drawingTool.setFakeBoldText(true);
	else this.drawingTool.setFakeBoldText(false);
	
	// Start drawing on canvas
	for(GraphicUnit item : this.graphicPrimitives) 
	{
		drawingTool.setColor(Settings.getColor(item.color)); 		

		switch (item.type)
		{
		case GraphicUnit.POLYLINE:
			// Stroke width is saved and restored so the item's thickness does not leak into later
			// items.
			float defaultStroke = this.drawingTool.getStrokeWidth();
			drawingTool.setStrokeWidth( item.thickness );
			drawingTool.setStyle(Paint.Style.STROKE);

			// vector1 holds x and vector2 y values; n points give n-1 segments, so one point draws
			// nothing. Like most primitives, y is shifted down by 1 pixel.
			int size = item.vector1.length - 1;			
	        for (int i = 0; i < size; i++) 		        	
				canvas.drawLine( item.vector1[i], item.vector2[i] + 1, 
								 item.vector1[i+1], item.vector2[i+1] + 1, drawingTool);
	        		
			this.drawingTool.setStrokeWidth(defaultStroke); 					 			 		        
			break;										
		case GraphicUnit.CIRCLE:
			this.drawingTool.setStyle(Paint.Style.STROKE);
			// vector1 is the centre; stroke width is whatever the Paint last held, since this case
			// does not set it.
			canvas.drawCircle(item.vector1[0], item.vector1[1] + 1, 
							  item.diameter / 2f, drawingTool);			
			 break;									
		case GraphicUnit.FILL: // RECTANGLE
			this.drawingTool.setStyle(Paint.Style.FILL);						
			// vector1 is the top-left corner and vector2 the width and height.
			canvas.drawRect(item.vector1[0], item.vector1[1] + 1, 
							(item.vector1[0] + item.vector2[0]), 
						    (item.vector1[1] + item.vector2[1] + 1), drawingTool);
			break;									
		case GraphicUnit.ARC1: // PARENTHESIS / BRACKET
			float defaultStroke1 = this.drawingTool.getStrokeWidth();
			drawingTool.setStrokeWidth( item.thickness );
			drawingTool.setStyle(Paint.Style.STROKE);

			// vector1 is the arc's outermost point, vector2 its bulge (width) and span (height).
			float Xn = item.vector1[0]; float Yn = item.vector1[1];
			float width = item.vector2[0]; float height = item.vector2[1];	
			
			// Spans up to five times the bulge get one circular arc; taller ones get a straight
			// line with short end arcs.
			if ( (height / width) <=5 )
			//  we need to draw paretheses only 
			{
				// alpha is half the central angle of a circle whose chord is height and bulge is
				// width. The value called radius equals height/sin(alpha), twice the circle's
				// radius, used as the bounding square's side; sweep is the full angle in degrees.
				// Example: width 2, height 10 gives alpha 0.761, side 14.5, sweep 87.2.
				double alpha = 2 * Math.atan( 2*width / height);
				double l = height * alpha / Math.sin(alpha);
				float radius = (float)(l / alpha);
				float sweepAngle = (float)(alpha * 360 / Math.PI);								
				switch(  item.arcType )
				{
				// Bounds start at Xn and the arc is centred at 180 degrees, so its leftmost point
				// sits at Xn. Type 2 mirrors this with the rightmost point at Xn; other types draw
				// nothing.
				case 1: // Positive arc
					parenthesesBounds.left = Xn; parenthesesBounds.top = Yn - radius/2 + 1; 
					parenthesesBounds.right = Xn + radius; parenthesesBounds.bottom = Yn + radius/2 + 1; 
					canvas.drawArc(parenthesesBounds, 180 - sweepAngle / 2 , sweepAngle, false, drawingTool);	
					break;
				case 2: // Negative arc
					parenthesesBounds.left = Xn - radius; parenthesesBounds.top = Yn - radius/2 + 1; 
					parenthesesBounds.right = Xn; parenthesesBounds.bottom = Yn + radius/2 + 1; 
					canvas.drawArc(parenthesesBounds, -sweepAngle / 2 , sweepAngle, false, drawingTool);							
					break;
				}
			} else
			  // tall parenthesis: straight middle part with short arcs at both ends
			{			
				// Example: width 1, height 20 gives arcSize 10 and a straight part of 15 from
				// Yn-7.5 to Yn+7.5. These parts get no 1-pixel shift.
				float arcSize = 10f * width;
				float h = height - 0.5f * arcSize;	// length of the straight part
				canvas.drawLine( Xn, Yn - h / 2, Xn, Yn + h / 2, this.drawingTool );
				switch(  item.arcType )
				{
				case 1: // Positive arc, upper end
					parenthesesBounds.left = Xn; parenthesesBounds.top = Yn - h / 2 - arcSize / 2; 
					parenthesesBounds.right = Xn + arcSize; parenthesesBounds.bottom = Yn - h / 2 + arcSize / 2; 
					// Android angles run clockwise from 3 o'clock, so 180 to 210 curves from the
					// line's top end toward the upper right; 150 to 180 meets the bottom end.
					canvas.drawArc(parenthesesBounds, 180 , 30, false, drawingTool);
					// lower end
					parenthesesBounds.left = Xn; parenthesesBounds.top = Yn + h / 2 - arcSize / 2; 
					parenthesesBounds.right = Xn + arcSize; parenthesesBounds.bottom = Yn + h / 2 + arcSize / 2; 
					canvas.drawArc(parenthesesBounds, 150, 30, false, drawingTool);
					break;
				case 2: // Negative arc, upper end		
					parenthesesBounds.left = Xn - arcSize; parenthesesBounds.top = Yn - h / 2 - arcSize / 2; 
					parenthesesBounds.right = Xn; parenthesesBounds.bottom = Yn - h / 2 + arcSize / 2; 
					// Mirrored: -30 to 0 ends at the top end from the upper left, 0 to 30 leaves
					// the bottom end.
					canvas.drawArc(parenthesesBounds, -30, 30, false, drawingTool);
					// lower end
					parenthesesBounds.left = Xn - arcSize; parenthesesBounds.top = Yn + h / 2 - arcSize / 2; 
					parenthesesBounds.right = Xn; parenthesesBounds.bottom = Yn + h / 2 + arcSize / 2; 
					canvas.drawArc(parenthesesBounds, 0, 30, false, drawingTool);														
					break;
				}														
			}
			this.drawingTool.setStrokeWidth(defaultStroke1); 				
			break;
		case GraphicUnit.ARC:
			float defaultStroke0 = this.drawingTool.getStrokeWidth();
			drawingTool.setStrokeWidth( item.thickness );
			drawingTool.setStyle(Paint.Style.STROKE);
			float Xn0 = item.vector1[0]; float Yn0 = item.vector1[1];
			float width0 = item.vector2[0]; float height0 = item.vector2[1];	
			float startArcAngle = item.vector3[0];
			// vector3 holds start angle and sweep in degrees.
			float sweepAngle = item.vector3[1];	  
			// Bounds start at Xn0 and are centred vertically on Yn0, with no 1-pixel shift.
			parenthesesBounds.left = Xn0; 				parenthesesBounds.top = Yn0 - height0/2; 				
			parenthesesBounds.right = Xn0 + width0; parenthesesBounds.bottom = Yn0 + height0/2; 
			// The sweep is negated, so a positive value draws counterclockwise on screen.
			canvas.drawArc(parenthesesBounds, startArcAngle, -sweepAngle, false, drawingTool);			
			this.drawingTool.setStrokeWidth(defaultStroke0); 				
			break;		
		
		
		case GraphicUnit.LINE:
			float defaultStroke2 = this.drawingTool.getStrokeWidth();
			drawingTool.setStrokeWidth( item.thickness );
			drawingTool.setStyle(Paint.Style.STROKE);
			canvas.drawLine(  item.vector1[0], item.vector1[1] + 1,  
							  item.vector2[0], item.vector2[1] + 1, this.drawingTool);
			this.drawingTool.setStrokeWidth(defaultStroke2); 				 		
			break;										
		case GraphicUnit.TEXT:
			// Text size is recomputed per item from its font type; drawText treats y as the
			// baseline.
			this.drawingTool.setTextSize( this.displayScaleFactor * FNT.getSize(item.fontType) ); 
        	drawingTool.setStyle(Paint.Style.FILL);
        	
			canvas.drawText(item.text, item.vector1[0], item.vector1[1] + 1, this.drawingTool);
			break;										
		}
	}	
}

}
