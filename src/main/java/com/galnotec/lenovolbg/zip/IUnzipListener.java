package com.galnotec.lenovolbg.zip;

/**
 * Receives notice when an unzip begins and when it finishes.
 */
public interface IUnzipListener {
	/**
	 * Start unzip file.
	 */
	void start(); 
	/**
	 * Unzip completed.
	 */
	void completed(); 
}
