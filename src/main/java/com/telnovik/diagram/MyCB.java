/*
 * Callback taking parallel value and timestamp arrays, plus a table hook.
 */
package com.telnovik.diagram;

public interface MyCB {
	void action(int y[], long x[]);

	void setTable();
}
