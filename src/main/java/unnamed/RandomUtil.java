/*
 * Shared time-seeded generator for inclusive integer ranges.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {
    public static Random random;
    
    public static int randomRange(final int min, final int max) {
        // The >>> 1 clears the sign bit so the remainder is never negative; e.g. min 2, max 5
        // yields 0..3 plus 2.
        return ((random.nextInt() >>> 1) % (max + 1 - min) + min);
    }
    
    static {
        RandomUtil.random = new Random(System.currentTimeMillis());
    }
}
