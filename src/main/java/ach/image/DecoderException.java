package ach.image;

/**
 * Thrown when the coded data of an image can't be decoded.
 */
public class DecoderException extends Exception {

    public DecoderException(String msg) {
        super(msg);
    }
}
