package com.fw.gps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RingView extends View {
	public double radius;
	private final Paint paint;
    private final Context context;

	public RingView(Context context) {
		this(context, null);
	}

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    // The centre uses half the width for both axes, so the ring sits correctly only in a view
	    // at least as tall as it is wide.
	    int absX = getWidth() / 2; 
	    int absY = absX;
	    int r = (int) radius;
	    
	    // A translucent band as wide as r, drawn at radius r/2, fills the disc from the centre to
	    // r; e.g. r = 40 strokes from 0 to 40.
	    paint.setARGB (64, 66, 97, 180);     
	    paint.setStrokeWidth(r);    
        canvas.drawCircle(absX, absY, r/2, paint);
	    
	    // An opaque 2 px outline then marks the edge at r.
	    paint.setARGB (255, 66, 97, 180);     
	    paint.setStrokeWidth(2);     
	    canvas.drawCircle(absX, absY, r, paint);
		
		super.onDraw(canvas);
	}
}
