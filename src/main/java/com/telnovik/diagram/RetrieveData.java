/*
 * Base for downloaders that report results through the stored callback.
 */
package com.telnovik.diagram;

abstract class RetrieveData {
	String text;
	String url;
	MyCB cb;

	public abstract void download(String url,MyCB cb);

}
