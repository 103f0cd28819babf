/*
 * Shows a bitmap fitted to the view on black and lets the user zoom and pan it by touch.
 * MatrixTouchListener tracks a drag or pinch mode and edits touchMatrix, while a GestureDetector
 * passes double taps back to it. baseMatrix holds the fitted matrix captured in setImageBitmap and
 * is the reference: zoom tests compare against its scale, double tap rebuilds from it, and a
 * gesture ending below it snaps back to it. baseScaleX and baseScaleY give the image size used to
 * keep panning within its edges.
 */
package com.ixnora.ttsnote.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class MatrixImageView extends AppCompatImageView {
	/**
	 * Image size in bitmap units; multiplied by the current matrix scale it gives the displayed
	 * size used by the pan limits.
	 */
	private float baseScaleX, baseScaleY;
	private final Matrix baseMatrix = new Matrix();
	private final GestureDetector gestureDetector;

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final MatrixTouchListener mListener = new MatrixTouchListener();
		setOnTouchListener(mListener);
		gestureDetector = new GestureDetector(getContext(),
				new GestureListener(mListener));
		setBackgroundColor(Color.BLACK);
		setScaleType(ScaleType.FIT_CENTER);
		// setImageBitmap recaptures this for each new bitmap.
		baseMatrix.set(getImageMatrix());
	}

	/**
	 * Only double tap adds behaviour, toggling zoom via the touch listener; onDown returns true so
	 * the detector keeps receiving each gesture, which double-tap detection needs.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private final MatrixTouchListener touchListener;

		public GestureListener(MatrixTouchListener mTouchListener) {
			this.touchListener = mTouchListener;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			touchListener.onDoubleClick();
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			return super.onDoubleTapEvent(event);
		}

		@SuppressLint("RestrictedApi")
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			return super
					.onFling(event1, event2, velocityX, velocityY);
		}

		@SuppressLint("RestrictedApi")
		@Override
		public void onLongPress(MotionEvent event) {
			super.onLongPress(event);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@SuppressLint("RestrictedApi")
		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2,
				float distanceX, float distanceY) {
			return super.onScroll(event1, event2, distanceX, distanceY);
		}

		@SuppressLint("RestrictedApi")
		@Override
		public void onShowPress(MotionEvent event) {
			super.onShowPress(event);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			return super.onSingleTapConfirmed(event);
		}

		@SuppressLint("RestrictedApi")
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return super.onSingleTapUp(event);
		}
	}

	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		super.setBackgroundDrawable(drawable);
	}

	@Override
	public void setBackgroundResource(int res) {
		super.setBackgroundResource(res);
	}


	/**
	 * With FIT_CENTER the image spans the view minus twice the centring offset, so dividing by the
	 * scale gives bitmap units; a 1080-wide view, offset 40 and scale 0.5 give 2000.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		baseMatrix.set(getImageMatrix());
		final float[] matrix = new float[9];
		baseMatrix.getValues(matrix);
		baseScaleX = (getWidth() - matrix[Matrix.MTRANS_X] * 2)
				/ matrix[Matrix.MSCALE_X];
		baseScaleY = (getHeight() - matrix[Matrix.MTRANS_Y] * 2)
				/ matrix[Matrix.MSCALE_Y];
	}


	/**
	 * DOWN starts a drag, a second finger switches to pinch, MOVE applies the active mode, and UP
	 * or CANCEL snaps back when the image ended below fitted size. SMOOTH, set when the scale type
	 * is CENTER, blocks both pinch and drag.
	 */
	public class MatrixTouchListener implements OnTouchListener {
		/**
		 * Caps the matrix scale value itself, not the zoom relative to the fitted size.
		 */
		float maxScale = 6.0f;

		float doubleTapScale = 2.0f;
		private static final int NONE = 0;
		private static final int DRAG = 1;
		private static final int ZOOM = 2;
		private static final int SMOOTH = 3;
		private int touchMode = NONE;
		private final Matrix touchMatrix = new Matrix();
		private final PointF lastTouch = new PointF();
		private float lastPinchDistance;

		/**
		 * When the displayed width is narrower than the view no pan is allowed; otherwise the left
		 * edge may not pass 0 nor the right edge the view's right side. Displayed 2000 in a 1080
		 * view at transX -100: +300 is cut to +100, -900 to -820.
		 */
		private float clampTranslateX(float[] matrixValues, float transX) {
			float width = getWidth();
			if (baseScaleX * matrixValues[Matrix.MSCALE_X] < width) {
				return 0.0f;
			}
			if (matrixValues[Matrix.MTRANS_X] + transX > 0) {
				return -matrixValues[Matrix.MTRANS_X];
			}
			if (matrixValues[Matrix.MTRANS_X] + transX < -(baseScaleX
					* matrixValues[Matrix.MSCALE_X] - width)) {
				return -(baseScaleX
						* matrixValues[Matrix.MSCALE_X] - width)
						- matrixValues[Matrix.MTRANS_X];
			}
			return transX;
		}

		/**
		 * Vertical counterpart of clampTranslateX, using baseScaleY and the view height.
		 */
		private float clampTranslateY(float[] matrixValues, float transY) {
			float height = getHeight();
			if (baseScaleY * matrixValues[Matrix.MSCALE_Y] < height) {
				return 0.0f;
			}
			if (matrixValues[Matrix.MTRANS_Y] + transY > 0) {
				return -matrixValues[Matrix.MTRANS_Y];
			}
			if (matrixValues[Matrix.MTRANS_Y] + transY < -(baseScaleY
					* matrixValues[Matrix.MSCALE_Y] - height)) {
				return -(baseScaleY
						* matrixValues[Matrix.MSCALE_Y] - height)
						- matrixValues[Matrix.MTRANS_Y];
			}
			return transY;
		}

		/**
		 * Shrinks the factor so the result stays at most maxScale (current 4, factor 2 becomes
		 * 1.5), then scales about the view centre. There is no lower bound; centerImage restores
		 * the fitted size after the gesture.
		 */
		private float applyScale(float scale, float[] matrixValues) {
			float currentScale = matrixValues[Matrix.MSCALE_X];
			if (scale * currentScale > maxScale) {
				scale = maxScale / currentScale;
			}
			touchMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
			return scale;
		}

		private boolean isBelowBaseScale() {
			float[] currentValues = new float[9];
			getImageMatrix().getValues(currentValues);
			float currentScale = currentValues[Matrix.MSCALE_X];
			float[] baseValues = new float[9];
			baseMatrix.getValues(baseValues);
			return currentScale < baseValues[Matrix.MSCALE_X];

		}

		private float spacing(MotionEvent event) {
			float deltaX = event.getX(1) - event.getX(0);
			float deltaY = event.getY(1) - event.getY(0);
			return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		}

		/**
		 * Switches from the layout-driven scale type to MATRIX, seeded with the on-screen matrix
		 * so later edits start from what is shown.
		 */
		private void prepareDrag() {
			if (getScaleType() != ScaleType.CENTER) {
				touchMatrix.set(getImageMatrix());
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(touchMatrix);
			} else {
				touchMode = SMOOTH;
			}
		}

		/**
		 * Any difference from the fitted scale, larger or smaller, counts as zoomed; dragging
		 * needs this.
		 */
		private boolean isZoomed() {
			float[] currentValues = new float[9];
			getImageMatrix().getValues(currentValues);
			float currentScale = currentValues[Matrix.MSCALE_X];
			float[] baseValues = new float[9];
			baseMatrix.getValues(baseValues);
			return currentScale != baseValues[Matrix.MSCALE_X];
		}

		/**
		 * After a gesture that left the image smaller than its fitted size, resets it to
		 * baseMatrix, which already holds the centring offset.
		 */
		private void centerImage() {
			if (isBelowBaseScale()) {
				float[] values = new float[9];
				baseMatrix.getValues(values);
				baseScaleX = (getWidth() - values[Matrix.MTRANS_X] * 2)
						/ values[Matrix.MSCALE_X];
				touchMatrix.set(baseMatrix);
				setImageMatrix(touchMatrix);
			}
		}

		/**
		 * Scales by current over previous finger spacing, then stores the new spacing so each move
		 * applies only the change since the last; spacings of 10 pixels or less are skipped,
		 * keeping a near-zero spacing from giving an extreme ratio.
		 */
		private void handlePinch(MotionEvent event) {
			if (event.getPointerCount() < 2) {
				return;
			}
			float currentDistance = spacing(event);
			if (currentDistance > 10f) {
				float scaleFactor = currentDistance / lastPinchDistance;
				lastPinchDistance = currentDistance;
				touchMatrix.set(getImageMatrix());
				float[] values = new float[9];
				touchMatrix.getValues(values);
				applyScale(scaleFactor, values);
				setImageMatrix(touchMatrix);
			}
		}

		/**
		 * From any zoomed state it returns to the fitted matrix; otherwise it doubles about the
		 * centre starting from baseMatrix, so any earlier pan is dropped.
		 */
		public void onDoubleClick() {
			float targetScale = isZoomed() ? 1.0f : doubleTapScale;
			touchMatrix.set(baseMatrix);
			touchMatrix.postScale(targetScale, targetScale, getWidth() / 2,
					getHeight() / 2);
			setImageMatrix(touchMatrix);
		}

		/**
		 * Every event also reaches the gesture detector, whose result is returned.
		 */
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchMode = DRAG;
				lastTouch.set(event.getX(), event.getY());
				prepareDrag();
				break;
			// Records the starting spacing that handlePinch's first ratio is taken against.
			case MotionEvent.ACTION_POINTER_DOWN:
				if (touchMode == SMOOTH) {
					return true;
				}
				touchMode = ZOOM;
				lastPinchDistance = spacing(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == ZOOM) {
					handlePinch(event);
				} else if (touchMode == DRAG) {
					setDragMatrix(event);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				centerImage();
				break;
			}
			return gestureDetector.onTouchEvent(event);
		}

		/**
		 * Pans only when zoomed and once the finger is more than 10 pixels from the last applied
		 * point, which is then updated, so small jitters add up until they cross it. Each delta is
		 * clamped to the image bounds first.
		 */
		public void setDragMatrix(MotionEvent event) {
			if (isZoomed()) {
				float deltaX = event.getX() - lastTouch.x;
				float deltaY = event.getY() - lastTouch.y;
				double delta = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
				if (delta > 10d) {
					lastTouch.set(event.getX(), event.getY());

					touchMatrix.set(getImageMatrix());
					float[] matrixValues = new float[9];
					touchMatrix.getValues(matrixValues);
					float translateX = clampTranslateX(matrixValues, deltaX);
					float translateY = clampTranslateY(matrixValues, deltaY);

					touchMatrix.postTranslate(translateX, translateY);
					// baseMatrix is not shifted, so a later double tap or reset returns to the
					// fitted position.
					setImageMatrix(touchMatrix);
				}
			}
		}
	}

}
