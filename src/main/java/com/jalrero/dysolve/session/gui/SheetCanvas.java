/*
 * Shows the session's math components as child views placed on a scrollable sheet, with an
 * L-shaped caret marking where the next new component goes. updateContent keeps the wrappers in
 * step with DataBase: it adds a wrapper at the caret for each new component that is not
 * predefined, moves the caret down, and drops wrappers whose component has left the database.
 * Touches either move the caret or, after a 200 ms press, move the current selection.
 * updateSelection rebuilds the selection from the items' own flags, and draw paints its bounding
 * frame. Component positions are saved and restored as "# id key value" text lines.
 */
package com.jalrero.dysolve.session.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.jalrero.dysolve.MainFrame;
import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.database.DataBase;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class SheetCanvas extends RelativeLayout {
	
	/**
	 * Obtained by casting the constructor's Context, so the canvas must be created by a MainFrame
	 * or construction throws ClassCastException.
	 */
	private MainFrame mainFrame;
	private LinkedList<ItemWrapper> componentList;
	
	/**
	 * Font-scaled density; every spacing below is multiplied by it so gaps keep their size across
	 * screens.
	 */
	private float displayScaleFactor;
	
	private float[] mousePos1;
	private float[] mousePos2;
	private float[] caretPosition;
	
	private LinkedList<ItemWrapper> selectedComponents;
	private Rect selectionArea;
	
	private boolean longClickPerformed;
	private Timer longClickProcessing;
	private LongClickTask longClick;
	
	private Paint drawingTool;
	
	/**
	 * Allows at most four fraction digits, with HALF_EVEN rounding on ties.
	 */
	public DecimalFormat resultFormat;
	
	final private static int CARRIAGE_COLOR = Color.parseColor("#787878");
	final private static int SELECTION_FRAME_COLOR = Color.parseColor("#3278f0");
	
	public SheetCanvas(Context context) {
		super(context);
		
		mainFrame = (MainFrame) context;
		componentList = new LinkedList<ItemWrapper>();
		DisplayMetrics metrics = mainFrame.getResources().getDisplayMetrics();
		this.displayScaleFactor = metrics.scaledDensity;
		
		this.setMinimumWidth(100);
		this.setMinimumHeight(100);
		
		mousePos1 = new float[2];
		mousePos2 = new float[2];
		
		caretPosition = new float[2];
		// The caret starts 14 scaled pixels in from the corner, the same gap that updateContent
		// leaves between stacked items.
		caretPosition[0] = displayScaleFactor*14;
		caretPosition[1] = displayScaleFactor*14;
		
		selectedComponents = new LinkedList<ItemWrapper>();
		selectionArea = new Rect(0, 0, 0, 0);
		
		drawingTool = new Paint(Paint.ANTI_ALIAS_FLAG);
		drawingTool.setStyle(Paint.Style.STROKE);
		
		resultFormat = new DecimalFormat();
		resultFormat.setMaximumFractionDigits(4);
		resultFormat.setRoundingMode(RoundingMode.HALF_EVEN);
		
		// Layouts skip their own draw pass by default, and without this call the overridden draw
		// would never paint the caret or the frame.
		this.setWillNotDraw(false);
		
		// Runs later from the view's message queue rather than inside the constructor.
		this.post(new Runnable() {
			
			@Override
			public void run() {
				updateSheetSize();
			}
			
		});
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			
			mousePos1[0] = event.getX();
			mousePos1[1] = event.getY();
			
			longClickPerformed = false;
			// A new task and Timer on every press: once a Timer is cancelled it cannot schedule
			// again.
			longClick = new LongClickTask();
			longClickProcessing = new Timer();
			// After 200 ms LongClickTask sets longClickPerformed on the Timer's thread, and
			// ACTION_UP reads that flag to tell a long press from a tap.
			longClickProcessing.schedule(longClick, 200);
			
		break;
		
		case MotionEvent.ACTION_UP:
			
			// Stops a pending long-press task when the finger lifts before 200 ms.
			longClickProcessing.cancel();

			mousePos2[0] = event.getX();
			mousePos2[1] = event.getY();
			
			float touchTolerance = 2;
			// Counts as a tap only if the finger moved less than 2 px on both axes, e.g. down
			// (10,10) and up (11.5,10) passes, while up at (13,10) is treated as a drag and
			// ignored.
			if (Math.abs(mousePos2[0] - mousePos1[0]) < touchTolerance && Math.abs(mousePos2[1] - mousePos1[1]) < touchTolerance) {
				
				if (longClickPerformed) {
					
					if (selectedComponents.isEmpty()) {
						
						caretPosition[0] = event.getX();
						caretPosition[1] = event.getY();
						
					} else {
						
						// Offset that puts the frame's top-left corner on the tap point, e.g.
						// frame left=50, top=80 and tap (120,200) give dx=70, dy=120, and every
						// selected item is shifted by the same amount.
						int dx = (int) mousePos2[0] - selectionArea.left;
						int dy = (int) mousePos2[1] - selectionArea.top;
						
						selectionArea.left += dx;
						selectionArea.right += dx;
						selectionArea.top += dy;
						selectionArea.bottom += dy;
						
						for(ItemWrapper item : selectedComponents) {
							item.setPosition(0, 0, dx, dy);
						}
						
					}
					
				} else {
					
					caretPosition[0] = event.getX();
					caretPosition[1] = event.getY();
					
				}
				
				updateSheetSize();
				invalidate();
				
			}
		
		break;
		
		case MotionEvent.ACTION_CANCEL:
			
			mousePos2[0] = 0;
		
		break;
		
		default:
		}
		   
		// Consuming ACTION_DOWN is what makes the later ACTION_UP reach this view.
		return true;
		
	}
	
	/**
	 * Leaves the canvas frame at zero size without calling invalidate itself, so the old frame
	 * stays until the next redraw.
	 */
	public void clearSelection() {
		
		for (ItemWrapper item : selectedComponents) {
			item.setSelected(false);
			item.invalidate();
		}
		selectedComponents.clear();

		selectionArea.right = 0;
		selectionArea.left = 0;
		
		selectionArea.bottom = 0;
		selectionArea.top = 0;
		
	}
	
	/**
	 * Rebuilds the selection from each wrapper's selected flag, in componentList order, then grows
	 * the frame to cover all of them.
	 */
	protected void updateSelection() {
		
		selectedComponents.clear();
		for (ItemWrapper item : componentList) {
			
			if (item.isSelected()) {
				selectedComponents.add(item);
			}
			
		}
		// Shown first, so an error message of the single selection below is not overwritten.
		processComponentSelectionMessage();
		
		if (!selectedComponents.isEmpty()) {
			
			// Starts from the first item's rectangle and widens it, e.g. (0,0,10,10) and
			// (5,20,30,40) give a frame of (0,0,30,40).
			selectionArea = selectedComponents.getFirst().getDimension();
			
			for (ItemWrapper item : selectedComponents) {
				
				if (item != selectedComponents.getFirst()) {
					
					Rect area = item.getDimension();
					selectionArea.left = Math.min(selectionArea.left, area.left);
					selectionArea.right = Math.max(selectionArea.right, area.right);
					
					selectionArea.top = Math.min(selectionArea.top, area.top);
					selectionArea.bottom = Math.max(selectionArea.bottom, area.bottom);
					
				}
				
			}
			
			if (selectedComponents.size() == 1) {
				processSingleItemSelection(selectedComponents.getFirst().getTargetComponent());
			}
			
		} else {
			
			selectionArea.right = 0;
			selectionArea.left = 0;
			
			selectionArea.bottom = 0;
			selectionArea.top = 0;
			
		}
		
		invalidate();
		
	}
	
	/**
	 * An expression is evaluated and its number inserted at the cursor, and any exception shows an
	 * error message instead. Any other component inserts its name at the cursor, or, when the
	 * command line is empty, fills it with the full input line and moves the cursor to the end.
	 */
	private void processSingleItemSelection(MathUnit component) {
			
		String currInput = mainFrame.commandLine.getText().toString();
			
		switch (MathUnit.getComponentTypeKey(component)) {
		case MathUnit.EXPRESSION:
					
			try {
				
				double value;
				value = component.computeScalarValue(null);
				String result = Double.toString(value);
				int pos = mainFrame.commandLine.getSelectionStart();
				mainFrame.commandLine.getText().insert(pos, result);
				
			} catch (Exception e) {
				
				mainFrame.outputMessage.setText(R.string.calculator_result_error);
				
			}
				
		break;
		default:
			
			if ( !currInput.isEmpty() ){
				int pos = mainFrame.commandLine.getSelectionStart();
				mainFrame.commandLine.getText().insert(pos, component.getName());
			} else {
				String inputLine = component.getInputLine(MathUnit.INPUT_LINE_ALL);
				if (!inputLine.isEmpty()) {
					mainFrame.commandLine.setText(inputLine);
					mainFrame.commandLine.setSelection(mainFrame.commandLine.getText().length());
				}
			}
				
		break;
				
		}
			
	}
	
	public void updateContent() {
		
		MathUnit[] database = DataBase.getAllComponents();
		for (MathUnit component : database) {
			
			if (component.isPredefined()) {
				continue;
			}
			
			ItemWrapper wrapper = getWrapper(component);
			if (wrapper == null) {
				
				// Added to both sizes; with 0 the view is exactly the component's own size.
				int maxBorder = 0;
				
				int width = (int) component.getComponentSize(1) + maxBorder;
				int height = (int) component.getComponentSize(2) + maxBorder;
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
				layoutParams.leftMargin = (int) caretPosition[0];
				layoutParams.topMargin = (int) caretPosition[1];
				
				ItemWrapper newItem = new ItemWrapper(mainFrame, component);
				componentList.add(newItem);
				addView(newItem, layoutParams);
				mainFrame.registerForContextMenu(newItem);
				
				// Moves the caret below the item just placed, e.g. height 40 at scale 2 moves it
				// down 40 + 28 = 68.
				caretPosition[1] += component.getComponentSize(2) + 14*displayScaleFactor;
				
			}
			
		}
		
		// Removals are collected first, because removing from componentList inside its own
		// for-each loop would throw ConcurrentModificationException.
		LinkedList<ItemWrapper> componentsToRemove = new LinkedList<ItemWrapper>();
		
		for (ItemWrapper item : componentList) {
			
			if (DataBase.containsComponent(item.getTargetComponent())) {
				item.updateGraphicPrimitives();
			} else {
				componentsToRemove.add(item);
				removeView(item);
			}
			
		}
		componentList.removeAll(componentsToRemove);
		
	}
	
	/**
	 * Matches by identity (==), not equals, and returns null when no wrapper holds this component.
	 */
	private ItemWrapper getWrapper(MathUnit component) {
		
		Iterator<ItemWrapper> iterator = componentList.iterator();
		while (iterator.hasNext()) {
			ItemWrapper wrapper = iterator.next();
			if (wrapper.getTargetComponent() == component) {
				return wrapper;
			}
		}
		return null;
		
	}
	
	/**
	 * Accepts lines split on whitespace into exactly four tokens with "#" first, e.g. "# 7
	 * locationX 120" gives id 7, key name locationX, value 120. A line with a bad number, an
	 * unknown component, or a key of -101 is skipped, and a null array does nothing.
	 */
	public void updateComponentLocations(String[] parameters) {
		
		if (parameters != null) {
			for (String line : parameters) {
				
				String[] tokens = line.split("\\s+");
				
				if (tokens.length == 4 && tokens[0].equals("#")) {
					
					int componentID;
					try {
						componentID = Integer.parseInt(tokens[1]);
					} catch (NumberFormatException e) {
						continue;
					}
					
					MathUnit component = DataBase.getComponent(componentID);
					ItemWrapper item = getWrapper(component);
					if (item == null) {
						continue;
					}
					
					int key = KEY.GetSettingKey(tokens[2]);
					if (key != -101) {
						
						int value;
						try {
							value = Integer.parseInt(tokens[3]);
						} catch (NumberFormatException e) {
							continue;
						}
						
						switch (key) {
						case KEY.SET_X_LOCATION:
							// Only the first argument carries the value, while Y lines pass it
							// second.
							item.setPosition(value, -1, 0, 0);
						break;
						case KEY.SET_Y_LOCATION:
							item.setPosition(-1, value, 0, 0);
						break;
						default:
						break;
						}
						
					}
					
				}
				
			}
		}
		
	}
	
	private void processComponentSelectionMessage() {
		
		if (selectedComponents.isEmpty()) {
			mainFrame.outputMessage.setText("");
		} else if (selectedComponents.size() == 1) {
			mainFrame.outputMessage.setText("1 entity selected");
		} else if (selectedComponents.size() > 1) {
			mainFrame.outputMessage.setText("" + selectedComponents.size() + " entities selected");
		}
		
	}
	
	/**
	 * Sends each selected component to DataBase.process as remove(name), or as removeByID(id) when
	 * it has no name, e.g. "remove(f)" or "removeByID(12)". updateContent then drops any wrappers
	 * whose components are gone.
	 */
	public void processRemoveRequest() throws InterruptedException {
		
		String message;
		String command;
		
		if (selectedComponents.isEmpty()) {
			message = "Nothing selected...";
		} else {
			message = "entities removed.";
		}
		
		for (ItemWrapper item : selectedComponents) {
			
			MathUnit component = item.getTargetComponent();
			if (component.getName().isEmpty()) {
				command = "removeByID(" + component.getID() + ")";
			} else {
				command = "remove(" + component.getName() + ")";
			}
			DataBase.process(command);
			item.setSelected(false);
			removeView(item);
			
		}
		
		mainFrame.outputMessage.setText(message);
		
		selectedComponents.clear();
		
		selectionArea.right = 0;
		selectionArea.left = 0;
		
		selectionArea.bottom = 0;
		selectionArea.top = 0;
		
		updateContent();
		updateSheetSize();
		
	}
	
	/**
	 * Same removal for one component, selected or not; it also takes the wrapper out of the
	 * selection when present.
	 */
	public void processRemoveRequest(MathUnit component) throws InterruptedException {
		
		String command;
		if (component.getName().isEmpty()) {
			command = "removeByID(" + component.getID() + ")";
		} else {
			command = "remove(" + component.getName() + ")";
		}
		
		DataBase.process(command);
		ItemWrapper item = getWrapper(component);
		if (item != null) {
			item.setSelected(false);
			if (selectedComponents.contains(item)) {
				selectedComponents.remove(item);
			}
			removeView(item);
		}
		
		selectionArea.right = 0;
		selectionArea.left = 0;
		
		selectionArea.bottom = 0;
		selectionArea.top = 0;
		
		updateContent();
		updateSheetSize();
		
	}
	
	/**
	 * Keeps the sheet at least 100 by 50 scaled px past the caret and never smaller than vScroll,
	 * e.g. caret (28,300) at scale 2 needs 228 by 400.
	 */
	public void updateSheetSize() {
		
		int width = (int) caretPosition[0] + (int) (100*displayScaleFactor);
		int height = (int) caretPosition[1] + (int) (50*displayScaleFactor);
		int[] sheetSize = {
				Math.max(0, width), Math.max(0, height) 
		};

		setMinimumWidth(Math.max(sheetSize[0], mainFrame.vScroll.getWidth()));
		setMinimumHeight(Math.max(sheetSize[1], mainFrame.vScroll.getHeight()));
		
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		super.draw(canvas);
		
		int defaultColor = drawingTool.getColor();
		float defaultStrokeWidth = drawingTool.getStrokeWidth();
		
		drawingTool.setColor(CARRIAGE_COLOR);
		drawingTool.setStrokeWidth(displayScaleFactor * defaultStrokeWidth);
		// The caret is two lines from one corner, 100 scaled px to the right and 50 down, which
		// are the same margins updateSheetSize reserves.
		canvas.drawLine(
				caretPosition[0], caretPosition[1], caretPosition[0] + 100*displayScaleFactor, caretPosition[1], drawingTool);
		canvas.drawLine(
				caretPosition[0], caretPosition[1], caretPosition[0], caretPosition[1] + 50*displayScaleFactor, drawingTool);
		
		// A zero-size frame, as set whenever the selection is cleared, is not drawn.
		if (selectionArea.width() != 0 && selectionArea.height() != 0) {
			
			drawingTool.setColor(SELECTION_FRAME_COLOR);
			canvas.drawRect(selectionArea.left, selectionArea.top, selectionArea.right, selectionArea.bottom, drawingTool);
			
		}
		
		drawingTool.setColor(defaultColor);
		drawingTool.setStrokeWidth(defaultStrokeWidth);
		
	}
	
	/**
	 * Writes two lines per item, X then Y, in the format updateComponentLocations parses.
	 */
	public String[] getComponentLocations() {
		
		// No newline of its own: the writers end every line, so one here saved a blank line.
		LinkedList<String> locations = new LinkedList<String>();
		
		for (ItemWrapper item : componentList) {
			locations.add("# " + Integer.toString(item.getTargetComponent().getID()) + " locationX " + Integer.toString(item.getPosition(KEY.SET_X_LOCATION)));
			locations.add("# " + Integer.toString(item.getTargetComponent().getID()) + " locationY " + Integer.toString(item.getPosition(KEY.SET_Y_LOCATION)));
		}
		
		return locations.toArray(new String[locations.size()]);
		
	}
	
	
	
	/**
	 * Runs on the Timer's background thread, not the UI thread; it only raises the flag and
	 * cancels its own Timer so that thread ends.
	 */
	class LongClickTask extends TimerTask {

		@Override
		public void run() {
			
			longClickPerformed = true;
			
			if (longClickProcessing != null) {
				longClickProcessing.cancel();
			}
			
		}
		
	}
	
}
