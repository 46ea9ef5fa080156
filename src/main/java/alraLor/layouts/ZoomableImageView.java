package alraLor.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * ZoomableImageView shows a bitmap fitted into the view. It zooms with two fingers (pinch), and a
 * zoomed bitmap is moved with one finger. The bitmap is never made smaller than fitted, nor larger
 * than MAX_ZOOM times that, and never moved away from the view's edges.
 */
public class ZoomableImageView extends View {

	private static final float MAX_ZOOM = 4f;

	private Bitmap bitmap;
	private Matrix matrix = new Matrix();
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	// scale that fits the whole bitmap into the view
	private float fitScale = 1f;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ZoomableImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scaleDetector.isInProgress())
					return false;
				matrix.postTranslate(-distanceX, -distanceY);
				keepInView();
				invalidate();
				return true;
			}
		});
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// before the first layout the view has no size yet: onSizeChanged fits it then
		if (getWidth() > 0 && getHeight() > 0)
			fitBitmap();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitBitmap();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, matrix, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null)
			return false;
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Scales the bitmap to fit the view and centres it.
	 */
	private void fitBitmap() {
		matrix.reset();
		if (bitmap == null || getWidth() == 0 || getHeight() == 0)
			return;
		fitScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - bitmap.getWidth() * fitScale) / 2f,
				(getHeight() - bitmap.getHeight() * fitScale) / 2f);
		invalidate();
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		if (bitmap == null)
			return;
		float scale = currentScale();
		float target = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_ZOOM));
		matrix.postScale(target / scale, target / scale, focusX, focusY);
		keepInView();
		invalidate();
	}

	/**
	 * A bitmap smaller than the view is centred on that axis; a larger one may not leave a gap at
	 * either edge.
	 */
	private void keepInView() {
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		float dx = 0, dy = 0;
		if (rect.width() <= getWidth())
			dx = (getWidth() - rect.width()) / 2f - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < getWidth())
			dx = getWidth() - rect.right;
		if (rect.height() <= getHeight())
			dy = (getHeight() - rect.height()) / 2f - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < getHeight())
			dy = getHeight() - rect.bottom;
		matrix.postTranslate(dx, dy);
	}
}
