package com.galnotec.lenovolbg.pdf.gestures;

/**
 * OnGestureListener
 * 
 */

public interface OnGestureListener {
	/**
	 * Called if the user is dragging.
	 */
	void onDrag(float dx, float dy);

	/**
	 * Called if the user flings.
	 */
	void onFling(float startX, float startY, float velocityX, float velocityY);

	/**
	 * <p>
	 * Called if the user scales.
	 * </p>
	 * 
	 * @param scaleFactor
	 *            The scaling amount.
	 * @param focusX
	 *            The x location of the scaling.
	 * @param focusY
	 *            The y location of the scaling.
	 */
	void onScale(float scaleFactor, float focusX, float focusY);
}
