package com.galnotec.lenovolbg.pdf.gestures;

import android.view.MotionEvent;

/**
 *
 * Gesture detector
 *  包括移动  缩放  手势事件捕捉器
 */

public interface GestureDetector {

	/**
	 * Pass a complete atom to the detector. The detector only handles
	 * motion events so its up to the object implementing this interface to
	 * detect other touch attributes
	 * 
	 * @param ev
	 *            motion event
	 * @return True if listener has consumed the event.
	 */
	boolean onTouchEvent(MotionEvent ev);

	/**
	 * Queries if a gesture object is scalable
	 * 
	 * @return True if the detector may transition from drag to scale, False if
	 *         otherwise.
	 */
	boolean isScaling();

	/**
	 * Set the gesture listener.
	 * 
	 * @param listener
	 *            the listener to notify
	 */
	void setOnGestureListener(OnGestureListener listener);
}
