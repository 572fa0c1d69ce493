/*
 * Callback with one method that receives a single untyped Object.
 */
package com.melraro.media.util;

public interface OnStart {
	void onStart(Object obj);
}
