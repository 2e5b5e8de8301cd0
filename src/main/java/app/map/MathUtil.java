/*
 * Static numeric helpers: clamped linear mapping, proportional shares, random jitter, a fixed-size
 * overlap test, and step formulas that Oscillator and Tween use to turn an amount and a step count
 * into a start velocity and a per-step acceleration. One shared Random backs every random helper.
 */
package app.map;

import java.util.Random;

public final class MathUtil {
    private static int[][] directionOffsets = new int[][] {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {0, 0}};
    public static final int[][] neighborOffsets = new int[][] {{0, 1}, {0, -1}, {-1, 0}, {1, 0}};

    private static Random rng = new Random();

    /**
     * Splits total in the proportion part:other, e.g. part 1, other 3, total 8 gives 2. A zero sum
     * yields 0 instead of dividing by zero.
     */
    public static float weightedShare(float part, float other, float total) {
        float result = 0f;
        if(part + other == 0f) {
            result = 0f;
        } else {
            result = (total * part) / (part + other);
        }
        return result;
    }

    /**
     * Maps value linearly from [from, to] onto [outFrom, outTo]. With clamp, values beyond either
     * end return that end's output, whichever direction the range runs. A zero-width range returns
     * outFrom.
     */
    public static float interpolateFloat(float value, float from, float to, float outFrom, float outTo, boolean clamp) {
        if(clamp) {
            if(value < from && from < to || value > from && from > to) {
                return outFrom;
            }
            if(value > to && from < to || value < to && from > to) {
                return outTo;
            }
        }
        if(to - from == 0f) {
            return outFrom;
        }
        return ((value - from) * (outTo - outFrom)) / (to - from) + outFrom;
    }

    public static float slopeStart(float amount, int steps) {
        return 2.0f * amount / (steps - 1);
    }

    public static int scaleToSpeed(int curr_val) {
        int result = 0;
        if(curr_val < 256) {
            // Two linear pieces: 128 maps to 40, 256 to 80, 628 to 90, and anything from 1000 up
            // gives 100.
            result = MathUtil.interpolateInt(curr_val, 0, 256, 0, 80, true);
        } else {
            result = MathUtil.interpolateInt(curr_val, 256, 1000, 80, 100, true);
        }
        return result;
    }

    public static int jitterClamped(int base_val, int lim_min, int lim_max) {
        // Adds -1, 0 or +1 to base_val, then clamps the result into [lim_min, lim_max].
        int calc_res = MathUtil.randomBelow(3) - 1;
        calc_res += base_val;
        if(calc_res < lim_min) {
            return lim_min;
        } else if(calc_res > lim_max) {
            return lim_max;
        } else {
            return calc_res;
        }
    }

    public static int interpolateInt(int value, int from, int to, int outFrom, int outTo, boolean clamp) {
        if(clamp) {
            if(value < from && from < to || value > from && from > to) {
                return outFrom;
            }
            if(value > to && from < to || value < to && from > to) {
                return outTo;
            }
        }
        if(to - from == 0) {
            return outFrom;
        }
        // Integer division truncates toward zero, e.g. value 5 on [0, 11] mapped to [4, 1] gives
        // -15/11 = -1, so the result is 3.
        return (outTo - outFrom) * (value - from) / (to - from) + outFrom;
    }

    /**
     * The compared box spans cmp_x to cmp_x + 14 and cmp_y - 23 to cmp_y. The target spans t_min_x
     * to t_min_x + t_wid and t_min_y - t_hei to t_min_y. Touching edges count as overlapping.
     */
    public static boolean overlaps(float t_min_x, float t_min_y, float t_wid, float t_hei, float cmp_x, float cmp_y) {
        if(t_min_x + t_wid < cmp_x) {
            return false;
        }
        if(t_min_x > cmp_x + 14) {
            return false;
        }
        if(t_min_y < cmp_y - 23) {
            return false;
        }
        if(t_min_y - t_hei > cmp_y) {
            return false;
        }
        return true;
    }

    public static float weightedShareInverse(float part, float other, float total) {
        float result = 0f;
        if(part + other == 0f) {
            result = 0f;
        } else {
            result = (total * other) / (part + other);
        }
        return result;
    }

    /**
     * Paired with slopeStart: for amount 100 over 11 steps the start velocity is 20 and the
     * acceleration is -200/110, about -1.82.
     */
    public static float secondDerivative(float amount, int steps) {
        return -2f * amount / (steps * (steps - 1));
    }

    /**
     * The result lies in 0..base_val-1. A base_val of zero throws ArithmeticException.
     */
    public static int randomBelow(int base_val) {
        return Math.abs(MathUtil.rng.nextInt() % base_val);
    }

    public static float slopeEnd(float amount, int steps) {
        return 2f * amount / (steps + 2);
    }

    /**
     * Paired with slopeEnd, e.g. amount 100 over 8 steps gives 20 and -5.
     */
    public static float accelerationAt(float amount, int steps) {
        return -4f * amount / (steps * (steps + 2));
    }

    public static float perUnit(float amount, int steps) {
        return amount / steps;
    }
}
