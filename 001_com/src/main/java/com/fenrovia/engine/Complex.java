/*
 * Immutable complex number: both parts are final, and every arithmetic or function method builds a
 * new Complex instead of changing an operand. Division runs through reciprocal then times, and
 * tan2 through sin, cos and divide, so their edge cases carry through; main prints a demonstration
 * of the operations.
 */
package com.fenrovia.engine;

class Complex {

	private final double re; // the real part
	private final double im; // the imaginary part

	Complex(double real, double imag) {
		re = real;
		im = imag;
	}

	/**
	 * Gives the same value as a.plus(b), as a static helper taking both operands.
	 */
	static Complex sum(Complex a, Complex b) { // return a new Complex object whose value is (a+b)
		double real = a.re + b.re;
		double imag = a.im + b.im;
		return new Complex(real, imag);
	}

	static void main(String[] args) {
		Complex a = new Complex(5.0, 6.0);
		Complex b = new Complex(-3.0, 4.0);

		System.out.println("a            = " + a);
		System.out.println("b            = " + b);
		System.out.println("Re(a)        = " + a.getRe());
		System.out.println("Im(a)        = " + a.getIm());
		System.out.println("b + a        = " + b.plus(a));
		System.out.println("a - b        = " + a.minus(b));
		System.out.println("a * b        = " + a.times(b));
		System.out.println("b * a        = " + b.times(a));
		System.out.println("a / b        = " + a.divide(b));
		System.out.println("(a / b) * b  = " + a.divide(b).times(b));
		System.out.println("conj(a)      = " + a.conjugate());
		System.out.println("|a|          = " + a.abs());
		System.out.println("tan(a)       = " + a.tan2());

	}

	@Override
	public String toString() {
		// A zero imaginary part prints only the real part, so 0+0i prints as 0.0; a negative
		// imaginary part prints with a minus sign and its magnitude, giving 5.0 - 6.0i rather than
		// 5.0 + -6.0i.
		if (im == 0)
			return re + "";
		if (re == 0)
			return im + "i";
		if (im < 0)
			return re + " - " + (-im) + "i";
		return re + " + " + im + "i";
	}

	double abs() { // return the magnitude
		return Math.hypot(re, im);
	}

	double arg() { // return the phase angle
		return Math.atan2(im, re);
	}

	Complex plus(Complex b) {
		Complex a = this;
		double real = a.re + b.re;
		double imag = a.im + b.im;
		return new Complex(real, imag);
	}

	Complex minus(Complex b) {
		Complex a = this;
		double real = a.re - b.re;
		double imag = a.im - b.im;
		return new Complex(real, imag);
	}

	Complex times(Complex b) {
		Complex a = this;
		// (a+bi)(c+di) = (ac-bd) + (ad+bc)i; for 5+6i times -3+4i this is -15-24 = -39 and 20-18 =
		// 2, so -39.0 + 2.0i.
		double real = a.re * b.re - a.im * b.im;
		double imag = (a.re * b.im) + (a.im * b.re);
		return new Complex(real, imag);
	}

	Complex scale(double alpha) {
		return new Complex(alpha * re, alpha * im);
	}

	Complex conjugate() {
		return new Complex(re, -im);
	}

	Complex reciprocal() {
		// 1/(a+bi) is the conjugate over the squared magnitude: for -3+4i the scale is 25, giving
		// -0.12 - 0.16i. For 0+0i the scale is zero and both parts become NaN.
		double scale = re * re + im * im;
		return new Complex(re / scale, -im / scale);
	}

	double getRe() {
		return re;
	}

	double getIm() {
		return im;
	}

	Complex divide(Complex b) {
		return this.times(b.reciprocal());
	}

	Complex exp() {
		return new Complex(Math.exp(re) * Math.cos(im), Math.exp(re) * Math.sin(im));
	}

	Complex sin() {
		return new Complex(Math.sin(re) * Math.cosh(im), Math.cos(re) * Math.sinh(im));
	}

	Complex cos() {
		return new Complex(Math.cos(re) * Math.cosh(im), -Math.sin(re) * Math.sinh(im));
	}

	Complex tan2() {
		return sin().divide(cos());
	}
}
