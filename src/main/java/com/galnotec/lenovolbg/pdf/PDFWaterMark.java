/*
 * Draws a watermark string twice along two parallel diagonals, in a fixed color, and then lets
 * TextView paint its own text over it. The text is empty until setMarkText is called, and a new
 * value appears only when the view is next redrawn.
 */
package com.galnotec.lenovolbg.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("DrawAllocation")
public class PDFWaterMark extends TextView{

	private String markText = "";
	public PDFWaterMark(Context context) {
		super(context);
	}
	public PDFWaterMark(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// 设置画笔style
		Paint paint = new Paint();
		paint.setColor( Color.parseColor("#6E898B90"));
		paint.setTextSize(30f);
		// CENTER alignment with zero offsets centers each string along its path.
		paint.setTextAlign(Paint.Align.CENTER);
		
		Path [] path=new Path[2];
		path[0]=new Path();  
		path[1]=new Path();
		
		// Both segments rise from left to right in parallel. For w=400 and h=600 they run from
		// (0,300) to (200,0) and from (200,600) to (400,300).
		path[0].moveTo(0, h/2);  
		path[0].lineTo(w/2, 0);  
		
		path[1].moveTo(w/2, h);  
		path[1].lineTo(w, h/2);  
		
		canvas.drawTextOnPath(markText, path[0],0, 0, paint);
		canvas.drawTextOnPath(markText, path[1],0, 0, paint);
		
		// Called after the watermark so the TextView's own text lands on top of it.
		super.onDraw(canvas);
	}
	
	public void setMarkText(String markText){
		this.markText = markText;
	}
	
}
