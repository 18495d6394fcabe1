/*
 * Names the four aspect ratios the streamer knows as width:height integer pairs, with NOT_DEFINED
 * held as 0:0.
 */
package net.lanvarel.nanoStream.streamer;

/**
 * Helper enum to define the AspectRatio of a resolution.
 *
 */
public enum AspectRatio {
    RATIO_16_9(16, 9),
    RATIO_4_3(4, 3),
    RATIO_1_1(1, 1),
    NOT_DEFINED(0,0);

    int x;
    int y;

    AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        // Gives "16:9", "4:3", "1:1" and "not defined" for the four constants, and null for any
        // pair that no branch matches.
        return x == 0 && y == 0 ? "not defined"
                : (x == 16 && y == 9 ? "16:9"
                : (x == 9 && y == 16 ? "9:16"
                : (x == 3 && y == 4 ? "3:4"
                : (x == 4 && y ==3 ? "4:3"
                : (x == 1 && y == 1 ? "1:1"
                : null)))));
    }

    /**
     * Compares the x and y values rather than enum identity.
     */
    public boolean compare(AspectRatio ratio){
        return this.x == ratio.x && this.y == ratio.y;
    }
}
