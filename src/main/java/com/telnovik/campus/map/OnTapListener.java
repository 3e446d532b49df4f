/*
 * Receives the index of the overlay item that was tapped.
 */
package com.telnovik.campus.map;

public interface OnTapListener {
	void onTap(int i);
}
