package com.be.commotion.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

	/** The longest side, in pixels, of an image made for upload. */
	private static final int MAX_UPLOAD_SIDE = 1024;
	private static final int JPEG_QUALITY = 85;

	/**
	 * Scales the image down so that its longest side is at most 1024 pixels (smaller images keep
	 * their size) and passes it once through JPEG, so that it uploads small.
	 */
	public static Bitmap compressImage(Bitmap image) {
		if (image == null)
			return null;
		int width = image.getWidth();
		int height = image.getHeight();
		int longest = Math.max(width, height);
		Bitmap scaled = image;
		if (longest > MAX_UPLOAD_SIDE) {
			float scale = (float) MAX_UPLOAD_SIDE / longest;
			scaled = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
		}
		byte[] bytes = toJpeg(scaled);
		Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return (decoded != null) ? decoded : scaled;
	}

	/**
	 * The image as JPEG bytes.
	 */
	public static byte[] getBytes(Bitmap image) {
		return toJpeg(image);
	}

	private static byte[] toJpeg(Bitmap image) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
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
		int widthPx = Math.max(1, Math.round(dpToPx(context, width)));
		int heightPx = Math.max(1, Math.round(dpToPx(context, height)));

		Bitmap scaled = Bitmap.createScaledBitmap(image, widthPx, heightPx, true);
		Bitmap output = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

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
	 * A null image gives null.
	 */
	public static Bitmap createCirclularBitmap(Bitmap image) {
		if (image == null)
			return null;
		int size = Math.min(image.getWidth(), image.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Moves the middle of the image under the circle.
		Matrix matrix = new Matrix();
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
