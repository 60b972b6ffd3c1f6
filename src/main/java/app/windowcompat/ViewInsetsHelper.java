/*
 * Holds one static int; the private constructor keeps out instances.
 */
package app.windowcompat;

public final class ViewInsetsHelper {
    public static int MARKER;

    private ViewInsetsHelper() {
    }
}
