package com.pellera.android.app;

public final class MathEx {
    public static final MathEx INSTANCE = new MathEx();

    private MathEx() {
    }

    /**
     * Rounds to the nearest multiple of step: roundTo(7.3, 0.5) gives 7.5.
     */
    public static final double roundTo(double number, double step) {
        return step * ((double) Math.round(number / step));
    }

    public final double square(double value) {
        return value * value;
    }
}
