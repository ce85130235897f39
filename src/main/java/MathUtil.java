/*
 * Small integer helpers shared by the game. They cover unsigned byte handling, in-place exchange
 * sorts of plain values and of sprite indices, clamping, a random number in a range, and sine and
 * cosine read from a quarter-wave table scaled by 1024. The sprite sorts read posY and onScreen
 * from ResourceLoader.sprites, so the indices they are given must be valid for that array.
 */
import java.util.Random;

public final class MathUtil {
    /**
     * One generator shared by every randomInRange call.
     */
    private static Random random;
    // Sine of 0..90 degrees in one-degree steps, scaled by 1024.
    public static final int[] sinTable;

    static {
        MathUtil.random = new Random();
        sinTable = new int[]{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};
    }

    /**
     * Joins two bytes into an unsigned 16-bit value. For example, high 1 and low -1 give 1 << 8 |
     * 255 = 511.
     */
    public static int packBytes(final byte high, final byte low) {
        return toUnsigned(high) << 8 | toUnsigned(low);
    }

    /**
     * Sorts the first count entries in place, ascending, by swapping any later smaller value
     * forward. Entries at positions from count onward are left untouched. A count of 0 or 1 does
     * nothing. The same array is returned.
     */
    public static int[] sortValues(final int[] array, final int count) {
        for (int i = 0; i < count - 1; ++i) {
            for (int j = i + 1; j < count; ++j) {
                if (array[j] < array[i]) {
                    final int tmp = array[j];
                    array[j] = array[i];
                    array[i] = tmp;
                }
            }
        }
        return array;
    }

    /**
     * The array holds indices into ResourceLoader.sprites. Only positions holding an on-screen sprite
     * are swapped, and only with other on-screen sprites that stand higher (lower posY).
     */
    public static int[] sortActiveByPriority(final int[] array) {
        for (int length = array.length, i = 0; i < length - 1; ++i) {
            if (ResourceLoader.sprites[array[i]].onScreen) {
                for (int j = i + 1; j < length; ++j) {
                    if (ResourceLoader.sprites[array[j]].onScreen && ResourceLoader.sprites[array[j]].posY < ResourceLoader.sprites[array[i]].posY) {
                        final int tmp = array[j];
                        array[j] = array[i];
                        array[i] = tmp;
                    }
                }
            }
        }
        return array;
    }

    /**
     * Sorts the sprite indices in place by ascending posY, so lower sprites draw on top. Equal values may
     * change order.
     */
    public static int[] sortByPriority(final int[] array) {
        for (int length = array.length, i = 0; i < length - 1; ++i) {
            for (int j = i + 1; j < length; ++j) {
                if (ResourceLoader.sprites[array[j]].posY < ResourceLoader.sprites[array[i]].posY) {
                    final int tmp = array[j];
                    array[j] = array[i];
                    array[i] = tmp;
                }
            }
        }
        return array;
    }

    /**
     * Widens a byte without sign extension, so -1 becomes 255 and 127 stays 127.
     */
    public static short toUnsigned(final byte b) {
        return (short) (b & 0xFF);
    }

    /**
     * Clamps value to the range min to max. For example, (5, 0, 3) gives 3 and (-2, 0, 3) gives 0.
     * The max test runs first, so it decides the result when min is greater than max.
     */
    public static int boundedMax(final int value, final int min, final int max) {
        return (value > max) ? max : ((value < min) ? min : value);
    }

    /**
     * Returns a value between the two bounds, both included, in either argument order. For
     * example, (5, 2) takes the span 5 - 2 + 1 = 4, so the result is 2 plus 0 to 3.
     */
    public static int randomInRange(int high, int low) {
        if (low == high) {
            return high;
        }
        // Swaps reversed bounds so that high - low + 1 is positive.
        if (low >= high) {
            final int tmp = low;
            low = high;
            high = tmp;
        }
        final int nextInt = random.nextInt();
        return (nextInt < 0 ? -nextInt : nextInt) % (high - low + 1) + low;
    }

    /**
     * Expects 0 to 360 degrees and returns the cosine times 1024, using the symmetry of the
     * quarter-wave table. For example, 120 gives -sinTable[30] = -511. A negative angle reads past
     * the table's end.
     */
    public static final int cosine(final int degrees) {
        if (degrees <= 90) {
            return MathUtil.sinTable[90 - degrees];
        }
        if (degrees <= 180) {
            return -MathUtil.sinTable[degrees - 90];
        }
        if (degrees <= 270) {
            return -MathUtil.sinTable[270 - degrees];
        }
        return MathUtil.sinTable[degrees - 270];
    }

    /**
     * Expects 0 to 360 degrees and returns the sine times 1024. For example, 200 falls in the
     * third quadrant and gives -sinTable[20] = -350. Callers multiply by the result and shift
     * right by 10.
     */
    public static final int sine(final int degrees) {
        if (degrees <= 90) {
            return MathUtil.sinTable[degrees];
        }
        if (degrees <= 180) {
            return MathUtil.sinTable[180 - degrees];
        }
        if (degrees <= 270) {
            return -MathUtil.sinTable[degrees - 180];
        }
        return -MathUtil.sinTable[360 - degrees];
    }
}
