package codec.image.tiff;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream that tells its position and size,
 * so that a TIFF file in memory can be read like a RandomAccessFile.
 */
public class ByteArrayStream extends ByteArrayInputStream {

    public ByteArrayStream(byte[] data) {
        super(data);
    }

    public int position() {
        return pos;
    }

    public int size() {
        return count;
    }
}
