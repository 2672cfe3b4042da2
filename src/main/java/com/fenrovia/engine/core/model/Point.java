package com.fenrovia.engine.core.model;

/**
 * A point in a two-dimensional pixel space (map pixels at some zoom level).
 */
public class Point {
	public final double x;
	public final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof Point)) {
			return false;
		}
		Point other = (Point) obj;
		return this.x == other.x && this.y == other.y;
	}

	@Override
	public int hashCode() {
		long bx = Double.doubleToLongBits(this.x);
		long by = Double.doubleToLongBits(this.y);
		return 31 * (int) (bx ^ (bx >>> 32)) + (int) (by ^ (by >>> 32));
	}

	@Override
	public String toString() {
		return "x=" + this.x + ", y=" + this.y;
	}
}
