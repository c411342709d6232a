package ach;

/**
 * A view that can be scrolled to a position of its picture.
 */
public interface Scrollable {

    /**
     * Scroll the view so that its top left shows the given picture position.
     */
    void scrollAbs(int x, int y);
}
