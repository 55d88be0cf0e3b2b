package app.login;

import app.util.StringUtils;

/**
 * Represents a point on the two-dimensional plane.
 */
public class StrokePoint {

    /**
     * Constructor.
     */
    public StrokePoint(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Returns a textual value representing this instance.
     * @return a textual value representing this instance.
     */
    public String toString() {
        // For (3, 4) the pattern gives "X = 3  Y = 4", with two spaces before Y.
        return StringUtils.format("X = {0}  Y = {1}",
            new String[] {String.valueOf(this.posX), String.valueOf(this.posY)});
    }
    
    /** Fields */
    public int posX;
    public int posY;
}
