package codec.image.tiff;

/**
 * One entry of a TIFF image file directory.
 */
class TiffEntry {
    short tag;
    short type;
    int count;
    int value; // the value itself if it fits into 4 bytes, else its offset
}
