/*
 * Draws its bitmap drawable clipped to a circle when square, or to a rectangle with corners of
 * radius 5 otherwise, by painting through a bitmap shader into an offscreen bitmap and showing
 * that bitmap. init builds the shader, paint, rectangle and canvas once, on the first draw, and
 * onDraw paints before the superclass draws.
 */
package com.be.commotion.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImage extends ImageView {
	
	Canvas c;
	
	BitmapShader shader;
	Paint paint;
	Bitmap bitmap, circleBitmap;
	RectF rect;
	
	float width;
	float height;
	
	Boolean isCircle;
	
	public RoundImage(Context context) {
		super(context);
	}
	
    public RoundImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	private void init() {
		// Requires the drawable to be a BitmapDrawable; after the first draw it wraps
		// circleBitmap, while the shader built once keeps painting the first bitmap.
		bitmap = ((BitmapDrawable) this.getDrawable()).getBitmap();
		
		isCircle = bitmap.getWidth() == bitmap.getHeight() ? true : false;
		
		if (circleBitmap == null) {
			circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
			
		if (shader == null) {
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint = new Paint();
			paint.setShader(shader);
		}
		
		if (rect == null)
			rect = new RectF(0, 0, width, height);
		
		if (c == null)
			c = new Canvas(circleBitmap);
	}
	
	
    @Override
    public void onDraw(Canvas canvas) {
    	
    	init();
    	
    	if (isCircle)
    		c.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
    	else
    		c.drawRoundRect(rect, 5, 5, paint);

    	
    	this.setImageBitmap(circleBitmap);
        super.onDraw(canvas);

    }
}
