package io.github.evmefen.veinminer.server;

/**
 * Live animation tuning knobs: a multiplier on the animation delay plus arc and squash
 * shape. Kept in memory only, so they reset to the defaults with the process.
 */
public final class Tune {

    private static volatile double delayK = 1.0;
    private static volatile double arc = 1.0;
    private static volatile double squash = 1.0;

    private Tune() {
    }

    public static double delayK() {
        return delayK;
    }

    public static double arc() {
        return arc;
    }

    public static double squash() {
        return squash;
    }

    /** Sets a knob by name (clamped), or returns false for an unknown name. */
    public static boolean set(String name, double value) {
        // An unknown name leaves every knob unchanged.
        switch (name) {
            // The delay multiplier never drops below 0.05, so the delay is never zero. A value of
            // 100 becomes 20.
            case "delay_k" -> delayK = Math.clamp(value, 0.05, 20.0);
            case "arc" -> arc = Math.clamp(value, 0.0, 10.0);
            case "squash" -> squash = Math.clamp(value, 0.0, 5.0);
            default -> {
                return false;
            }
        }
        return true;
    }

    public static void reset() {
        delayK = 1.0;
        arc = 1.0;
        squash = 1.0;
    }

    public static String describe() {
        return "delay_k " + delayK + ", arc " + arc + ", squash " + squash;
    }
}
