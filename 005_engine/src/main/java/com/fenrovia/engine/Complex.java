package com.fenrovia.engine;

/**
 * Immutable value type: no operation changes this object, and every arithmetic method returns a
 * new Complex.
 */
class Complex {
    private final double real;   // the real part
    private final double imaginary;   // the imaginary part

    // create a new object with the given real and imaginary parts
    Complex(double real, double imaginary) {
        this.real = real;
        this.imaginary = imaginary;
    }

    // return a string representation of the invoking Complex object
    public String toString() {
        // Prints only the real part when the imaginary part is zero. A -0.0 imaginary part also
        // matches, because -0.0 == 0 is true. For example, (3, -2) prints as "3.0 - 2.0i".
        if (imaginary == 0) return real + "";
        if (real == 0) return imaginary + "i";
        if (imaginary <  0) return real + " - " + (-imaginary) + "i";
        return real + " + " + imaginary + "i";
    }

    // return abs/modulus/magnitude and angle/phase/argument
    double abs() {
        // hypot avoids overflow and underflow from squaring the parts directly. For example, (3,
        // 4) gives 5.0.
        return Math.hypot(real, imaginary);
    }

    double arg() {
        // atan2 takes y first. The result lies in [-pi, pi]. For example, (-1, 0) gives pi.
        return Math.atan2(imaginary, real);
    }

    // return a new Complex object whose value is the complex conjugate of this
    Complex conjugate() {
        return new Complex(real, -imaginary);
    }

    // return a new Complex object whose value is the reciprocal of this
    Complex reciprocal() {
        // scale is the squared modulus. For example, (3, 4) gives scale 25 and the result (0.12,
        // -0.16). For zero, double division yields NaN parts.
        double scale = real*real + imaginary*imaginary;
        return new Complex(real / scale, -imaginary / scale);
    }

    // return the real or imaginary part
    double getReal()       { return real; }
    double getImaginary()  { return imaginary; }

    Complex add(Complex b) {
        Complex a = this;
        double real = a.real + b.real;
        double imag = a.imaginary + b.imaginary;
        return new Complex(real, imag);
    }

    // return a new Complex object whose value is (a + b)
    static Complex add(Complex a, Complex b) {
        double real = a.real + b.real;
        double imag = a.imaginary + b.imaginary;
        return new Complex(real, imag);
    }

    // return a new Complex object whose value is the difference between a and b
    Complex subtract(Complex b) {
        Complex a = this;
        double real = a.real - b.real;
        double imag = a.imaginary - b.imaginary;
        return new Complex(real, imag);
    }

    // return a new Complex object whose value is the product of a and b
    Complex multiply(Complex b) {
        Complex a = this;
        double real = a.real * b.real - a.imaginary * b.imaginary;
        double imag = a.real * b.imaginary + a.imaginary * b.real;
        return new Complex(real, imag);
    }

    // return a new Complex object whose value is the product of a and alpha
    Complex scale(double alpha) {
        return new Complex(alpha * real, alpha * imaginary);
    }


    // return a new Complex object whose value is the quotient of a and b
    Complex divide(Complex b) {
        // Uses a / b = a * (1 / b), so a zero divisor yields NaN parts.
        return this.multiply(b.reciprocal());
    }

    // return a new Complex object whose value is the complex exponential of this
    Complex exp() {
        // Euler form: e^real * (cos(imaginary) + i sin(imaginary)).
        return new Complex(Math.exp(real) * Math.cos(imaginary), Math.exp(real) * Math.sin(imaginary));
    }

    // return a new Complex object whose value is the complex sine of this
    Complex sin() {
        return new Complex(Math.sin(real) * Math.cosh(imaginary), Math.cos(real) * Math.sinh(imaginary));
    }

    // return a new Complex object whose value is the complex cosine of this
    Complex cos() {
        return new Complex(Math.cos(real) * Math.cosh(imaginary), -Math.sin(real) * Math.sinh(imaginary));
    }

    // return a new Complex object whose value is the complex tangent of this
    Complex tan2() {
        // tan = sin / cos, so it inherits the division behavior when cos() is zero.
        return sin().divide(cos());
    }

    // sample client for testing
    static void main(String[] args) {
        Complex a = new Complex(5.0, 6.0);
        Complex b = new Complex(-3.0, 4.0);

        System.out.println("a            = " + a);
        System.out.println("b            = " + b);
        System.out.println("Re(a)        = " + a.getReal());
        System.out.println("Im(a)        = " + a.getImaginary());
        System.out.println("b + a        = " + b.add(a));
        System.out.println("a - b        = " + a.subtract(b));
        System.out.println("a * b        = " + a.multiply(b));
        System.out.println("b * a        = " + b.multiply(a));
        System.out.println("a / b        = " + a.divide(b));
        // Rounding in divide and multiply means this can differ from a in the last digits.
        System.out.println("(a / b) * b  = " + a.divide(b).multiply(b));
        System.out.println("conj(a)      = " + a.conjugate());
        System.out.println("|a|          = " + a.abs());
        System.out.println("tan(a)       = " + a.tan2());
    }

}
