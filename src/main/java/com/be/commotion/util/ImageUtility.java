package com.be.commotion.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for uploads and for rounded or circular pictures.
 */
public class ImageUtility {

	/**
	 * Scales the image down so that its longest side is at most 1024 pixels, so that it uploads
	 * small; smaller images are returned as they are.
	 */
	public static Bitmap compressImage(Bitmap image) {
		// E.g. a 2048x1536 image gives 0.5 and becomes 1024x768; at or under 1024 the same Bitmap
		// object is returned.
		float scale = 1024f / Math.max(image.getWidth(), image.getHeight());
		if (scale >= 1)
			return image;
		return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
	}

	/**
	 * The image as JPEG bytes.
	 */
	public static byte[] getBytes(Bitmap image) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG quality 85 of 100.
		image.compress(Bitmap.CompressFormat.JPEG, 85, stream);
		return stream.toByteArray();
	}

	/**
	 * Scales the image to width x height and rounds the corners whose flag is true; the others stay
	 * square. The radius, width and height are in dp. A null image gives null.
	 */
	public static Bitmap getRoundedBitmap(Context context, Bitmap image, int radius, int width, int height,
			boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
		if (image == null)
			return null;

		float radiusPx = dpToPx(context, radius);
		int widthPx = Math.round(dpToPx(context, width));
		int heightPx = Math.round(dpToPx(context, height));

		// Scaled to exactly the output size so that the shader maps its pixels one to one onto the
		// output.
		Bitmap scaled = Bitmap.createScaledBitmap(image, widthPx, heightPx, true);
		Bitmap output = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

		// The whole image is drawn with all four corners rounded; squared corners are added back
		// below.
		canvas.drawRoundRect(new RectF(0, 0, widthPx, heightPx), radiusPx, radiusPx, paint);

		// Corners that are not rounded are painted square again over the round ones.
		if (!topLeft)
			canvas.drawRect(0, 0, radiusPx, radiusPx, paint);
		if (!topRight)
			canvas.drawRect(widthPx - radiusPx, 0, widthPx, radiusPx, paint);
		if (!bottomLeft)
			canvas.drawRect(0, heightPx - radiusPx, radiusPx, heightPx, paint);
		if (!bottomRight)
			canvas.drawRect(widthPx - radiusPx, heightPx - radiusPx, widthPx, heightPx, paint);

		return output;
	}

	/**
	 * Crops the middle square of the image into a circle as wide as the image's shorter side.
	 */
	public static Bitmap createCircularBitmap(Bitmap image) {
		int size = Math.min(image.getWidth(), image.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Moves the middle of the image under the circle.
		Matrix matrix = new Matrix();
		// E.g. a 300x200 image gives size 200 and is shifted 50 px left, so its middle 200x200
		// square is drawn.
		matrix.setTranslate(-(image.getWidth() - size) / 2f, -(image.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}

	private static float dpToPx(Context context, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
