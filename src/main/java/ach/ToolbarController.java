package ach;

/**
 * The controls that show and take the page number and the zoom factor
 * (the image panel's own buttons or a toolbar that replaces them).
 */
public interface ToolbarController {

    void setPageNumText(int page);

    int getPageNum();

    void setNumPagesText(int numPages);

    void setZoomText(double factor);

    double getZoomFactor(double defaultVal);
}
