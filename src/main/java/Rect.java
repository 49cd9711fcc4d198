/**
 * Axis-aligned box whose overlap test compares centre distance with half the combined size on each
 * axis.
 */
final class Rect {
    private int x;
    private int y;
    private int w;
    private int h;

    public Rect(int x, int y, int width, int height) {
        this.setBounds(x, -100, width, height);
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public final boolean intersects(Rect other) {
        if (other == null) {
            return false;
        } else {
            // Strict less-than means touching edges do not overlap: x 0 and x 10, each 10 wide,
            // give distance 10, not under 10.
            return Math.abs(this.x + this.w / 2 - (other.x + other.w / 2)) < Math.abs((this.w + other.w) / 2) && Math.abs(this.y + this.h / 2 - (other.y + other.h / 2)) < Math.abs((this.h + other.h) / 2);
        }
    }
}
