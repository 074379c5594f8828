package com.jalrero.dysolve.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * A disabled text field that is used to show entered digits. It draws its own
 * text caret that marks the place where new digits are typed.
 */
public class CalculatorDigitField extends EditText {
	/**
	 * Font size.
	 */
	private float digitSize;
	
	/**
	 * Font.
	 */
	private Typeface digitFont;
	
	/** 
	 * Tool to measure text.
	 */
	private static Paint measureTool;
	
	/**
	 * Color of caret.
	 */
	private int caretColor;
	
	/**
	 * Scale factor for display - used to scale the caret.
	 */
	private float displayScaleFactor;
	
	/**
	 * Padding.
	 */
	private int paddingLeft, paddingTop;

	public CalculatorDigitField(Context context) {
		super(context);
		init(context);
	}

	public CalculatorDigitField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalculatorDigitField(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Set up field.
	 */
	private void init(Context context) {
		digitSize = 20;
		digitFont = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
		
		setMaxLines(3);
		setTypeface(digitFont);
		setTextSize(digitSize);
		setTextColor(Color.parseColor("#003232"));
		
		setEnabled(false);
		
		
		// The paint is static, so all fields share it and each construction resets it.
		measureTool = new Paint(Paint.ANTI_ALIAS_FLAG);
		measureTool.setTypeface(digitFont);
		// This must follow setTextSize so the paint gets the scaled pixel size.
		measureTool.setTextSize(this.getTextSize());
		
		caretColor = Color.parseColor("#829b9b");
		
		// Get scale of display.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		displayScaleFactor = metrics.scaledDensity;
		
		// Get padding.
		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
	}
	
	
	@Override
	/* 
	 * Draw the caret over the text. 
	 */
	public void draw(Canvas canvas) {
		// The text is drawn first so the caret lands on top of it.
		super.draw(canvas);
		
		float charWidth = getSymbolWidth();
		float charHeight = getTextSize();
		
		// Locate caret on canvas.
		Point caretPosition = getCaretPosition();
		float caretX = caretPosition.x * charWidth + paddingLeft;
		// Rows are spaced by the line height below the top padding. For example, with 10 px
		// padding and 47 px lines, row 2 starts at 2*47+10 = 104 px.
		float caretY = caretPosition.y * getLineHeight() + paddingTop;
		
		// Little vertical bar + under bar.
		measureTool.setColor(caretColor);
		measureTool.setStrokeWidth(1 * displayScaleFactor);
		
		float stickUnderHeight = 4 * displayScaleFactor;
		
		// Draw vertical part.
		canvas.drawLine(caretX, caretY, caretX, caretY + charHeight 
						+ stickUnderHeight, measureTool);
		
		// Draw bottom part.
		canvas.drawLine(caretX, caretY + charHeight + stickUnderHeight, 
				caretX + charWidth / 2, caretY + charHeight + stickUnderHeight, 
				measureTool);
	}
	
	/**
	 * Determine position of caret. Return point where x value is column number
	 * and y value is row number of field.
	 */
	private Point getCaretPosition() {
		List<CharSequence> lines = getLines();
		
		// Get position of caret.
		int caretPosition = getSelectionStart();
		
		int columnNumber = 0;
		int rowNumber = 0;
		int previousLinesLength = 0;
		
		// Cycle trough each line to find certain place.
		for (int i = 0; i < lines.size(); ++i) {
			// Length of current visual line and all previous visual lines.
			int lineLength = lines.get(i).length();
			previousLinesLength += lineLength;
			
			// Stop at the line that contains the caret and compute its column.
			if (caretPosition <= previousLinesLength) {
				int previousLineStart = previousLinesLength - lineLength;
				columnNumber = caretPosition - previousLineStart;
				break;
			}
			
			++rowNumber;
		}
		
		return new Point(columnNumber, rowNumber);
	}
	
	/**
	 * Return width in pixels of any of digits. Field is using monospace font.
	 */
	private float getSymbolWidth() {
		String X = "X"; // Use capital X letter as indicator of symbol width.
		return measureTool.measureText(X);
	}
	
	/**
	 * Return list that contains all visual lines as they appear on screen.
	 */
	private List<CharSequence> getLines() {
		List<CharSequence> lines = new ArrayList<CharSequence>();
		Layout layout = getLayout();
		
		if (layout != null) {
			int lineCount = layout.getLineCount();
			CharSequence text = layout.getText();
			int startOffset = 0;
			for (int i = 0; i < lineCount; ++i) {
				int endOffset = layout.getLineEnd(i);
				// Lines are cut back to back, so their lengths sum to the text length that caret
				// offsets count against.
				lines.add(text.subSequence(startOffset, endOffset));
				startOffset = endOffset;
			}
		}
		
		return lines;
	}
}
