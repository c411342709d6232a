package ach.vectorGraphics;

/**
 * Saves the annotations of the current image
 * (called by the save button of the annotation toolbar).
 */
public interface AnnotationSaver {

    void saveAnnotations();
}
