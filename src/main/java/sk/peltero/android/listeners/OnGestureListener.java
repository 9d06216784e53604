/*
 * Touch listener that passes every event to a GestureDetector and turns its callbacks into five
 * abstract hooks. Double taps go to onDoubleTapGesture, and flings go to at most one of the four
 * direction methods. Subclasses implement only those hooks.
 */
package sk.peltero.android.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

abstract public class OnGestureListener implements View.OnTouchListener{
	
	private final GestureDetector gdt = new GestureDetector(new GestureListener());
	
	public abstract void onDoubleTapGesture(MotionEvent e);
	public abstract void onTopToBottom();
	public abstract void onBottomToTop();
	public abstract void onRightToLeft();
	public abstract void onLeftToRight();
	
	private final class GestureListener implements
			GestureDetector.OnGestureListener,
			GestureDetector.OnDoubleTapListener {
		
		/**
		 * Distance is in MotionEvent pixel coordinates; velocity is the detector's fling speed in
		 * pixels per second.
		 */
		private static final int SWIPE_MIN_DISTANCE = 60;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			onDoubleTapGesture(e);
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		/**
		 * Horizontal swipes win over vertical ones. For example, e1.x - e2.x = 80 (more than 60)
		 * with |velocityX| = 150 (more than 100) calls onRightToLeft even if the vertical movement
		 * is also large. The method returns true only when a callback fired.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			boolean result = false;
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				onRightToLeft();
				result = true;
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				onLeftToRight();
				result = true;
			} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				onBottomToTop();
				result = true;
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				onTopToBottom();
				result = true;
			}
			return result;

		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true whatever the detector reports, so the view keeps getting the move and up
		// events it needs to recognize flings and double taps.
		gdt.onTouchEvent(event);
		return true;
	}
}
