package com.telnovik.heatmap;

/**
 * One point of the heat overlay: its place in view pixels and its count.
 */
public class Heatpoint {
	public int x;
	public int y;
	public int intensity;

	public Heatpoint(int x, int y, int intensity) {
		this.x = x;
		this.y = y;
		this.intensity = intensity;
	}
}
