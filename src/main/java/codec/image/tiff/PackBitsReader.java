package codec.image.tiff;

import app.dialog.file.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A <code>PackBitsReader</code> provides a stream for reading and
 * decoding data that has been encoded according to the PackBits
 * System.
 */
class PackBitsReader {
  final static int BUFFER_SIZE = 2048;

  /**
   * Starting the position at the limit forces a refill on the first read.
   */
  int bufferPos = BUFFER_SIZE;
  int bufferLimit = BUFFER_SIZE;
  byte[] buffer = new byte[BUFFER_SIZE];
  int literalCount = 0;
  int repeatCount = 0;
  int repeatValue = 0;
  int header = 0;
  RandomAccessFile file;
  ByteArrayInputStream stream;

  /** Creates a reader over the given file, or over the stream when the file is null. */
  PackBitsReader(RandomAccessFile file, ByteArrayInputStream stream) {
    reset();
    this.file = file;
    this.stream = stream;
  }

  /** Resets the reader for a new stream. */
  public void reset() {
    bufferPos = BUFFER_SIZE;
    bufferLimit = BUFFER_SIZE;
    literalCount = 0;
    repeatCount = 0;
  }

  /** Reads the next raw byte, refilling the buffer when it is exhausted. */
  private  int readByte() throws IOException {
    if(bufferPos >= bufferLimit) {
      if(file != null){
        bufferLimit = FileUtils.readInto(file, buffer);
      } else {
        bufferLimit = FileUtils.readInto(stream, buffer);
      }
      bufferPos = 0;
    }
    // The mask keeps values in 0 to 255.
    return buffer[bufferPos++] & 0xFF;
  }

  /** Returns: the next unpacked byte. */
  public int unpackNext() throws IOException {
    if(repeatCount > 0) {
      repeatCount -= 1;
      return repeatValue;
    }

    else if(literalCount > 0) {
      literalCount -= 1;
      return readByte();
    }

    else {
      header = readByte();

      if(header < 128) {
        // A header below 128 means header plus one literal bytes. The first is returned now, so
        // header bytes stay pending.
        literalCount = header;
        return readByte();
      }

      else if(header > 128) {
        // A header above 128 means 257 minus header copies of the next byte. One is returned here,
        // so 256 minus header remain; header 254 gives three copies, leaving two.
        repeatCount = 256 - header;
        repeatValue = readByte();
        return repeatValue;
      }

      else return unpackNext(); // 128: no operation, the next header follows
    }
  }
}
