/**
 * Holds a rectangle as minimum and maximum X and Y coordinates.
 */
final class Bounds {

    int minX;
    int minY;
    int maxX;
    int maxY;

    Bounds() {
    }
}
