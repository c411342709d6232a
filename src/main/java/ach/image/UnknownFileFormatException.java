package ach.image;

/**
 * Thrown when a file is not in the expected image format,
 * or uses a variant of it that is not supported.
 */
public class UnknownFileFormatException extends Exception {

    public UnknownFileFormatException() {
        super();
    }

    public UnknownFileFormatException(String msg) {
        super(msg);
    }
}
