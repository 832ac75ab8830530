package com.rennedor.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** Shows the camera's frames, scaled to the view and turned by the gravity sensor's angle. */
public class MySurfaceView1 extends SurfaceView {
	private float mDegrees;

	public MySurfaceView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRotate(float degrees) {
		mDegrees = degrees;
	}

	/** Draws the frame; a null frame, or no surface yet, draws nothing. */
	public void SetBitmap(Bitmap bmp) {
		if (bmp == null) {
			return;
		}
		Canvas canvas = getHolder().lockCanvas();
		if (canvas == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.FILL);
		matrix.postRotate(mDegrees, getWidth() / 2f, getHeight() / 2f);
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bmp, matrix, null);
		getHolder().unlockCanvasAndPost(canvas);
	}
}
