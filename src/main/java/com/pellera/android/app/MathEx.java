package com.pellera.android.app;

public final class MathEx {
    public static final MathEx INSTANCE = new MathEx();

    private MathEx() {
    }

    /**
     * Rounds to the given number of decimal places: roundTo(2.987, 2.0) gives 2.99.
     */
    public static final double roundTo(double number, double places) {
        double scale = Math.pow(10.0, places);
        return Math.round(number * scale) / scale;
    }

    public final double square(double value) {
        return value * value;
    }
}
