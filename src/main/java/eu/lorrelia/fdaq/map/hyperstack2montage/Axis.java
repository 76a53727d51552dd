/*
 * Holds the axis name strings and builds ordered lists of them (X, Y, channels, depth, time),
 * either a fixed list with or without X and Y, or only the axes whose size is greater than one.
 */
package eu.lorrelia.fdaq.map.hyperstack2montage;

/** Constants for the supported montage axes.
 *
 */
public class Axis {
    public final static String TIME = "time";
    public final static String CHANNELS = "channels";
    public final static String DEPTH = "depth";
    public final static String X = "x";
    public final static String Y = "y";

    public static String[] values(boolean include_xy) {
        if (include_xy)
            return new String[]{X, Y, CHANNELS, DEPTH, TIME};

        return new String[]{CHANNELS, DEPTH, TIME};
    }

    /**
     * An axis is listed only when its size is above 1, so sizes 0 or 1 drop it; for example, sizes
     * (0, 0, 3, 1, 5) give {CHANNELS, TIME}.
     */
    public static String[] values(int x, int y, int c, int z, int t) {
        String[] values = new String[(x > 1 ? 1 : 0) + (y > 1 ? 1 : 0) + (c > 1 ? 1 : 0) + (z > 1 ? 1 : 0) + (t > 1 ? 1 : 0)];
        int idx = 0;
        if (x > 1)
            values[idx++] = X;
        if (y > 1)
            values[idx++] = Y;
        if (c > 1)
            values[idx++] = CHANNELS;
        if (z > 1)
            values[idx++] = DEPTH;
        if (t > 1)
            values[idx++] = TIME;

        return values;
    }
}
