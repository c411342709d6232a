/*
 * A fraction held as two public ints, read as a double.
 */
package ach.types;

/**
 * A fraction, as TIFF stores resolutions.
 */
public class Rational {
    public int numerator;
    public int denominator;

    public Rational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public double toDouble() {
        // The cast makes the division floating point: 1/3 gives 0.333…
        return (double) numerator / denominator;
    }
}
