/*
 * Decodes uncompressed BMP images at 1, 4, 8 or 24 bits per pixel, either all at once into an
 * in-memory image source or row by row to AWT image consumers. The static getImageProducer methods
 * open a file or URL and call readImage, which reads the file header, the core or info header and
 * the color table, then fills one pixel array while a cancellable progress gauge runs. As an
 * ImageProducer, addConsumer hands each consumer to a new thread through currentConsumer; that
 * thread reopens the source, rereads the headers into this object's fields and streams rows via
 * setPixels under decodeLock. Both paths share the header fields, so one decode must finish before
 * another reads them.
 */
package ach.image.bmp;

import ach.Gauge;
import app.dialog.file.FileUtils;
import app.dialog.file.pr;
import ach.image.EMemImageSource;
import ach.image.ImageArrays;
import ach.Messages;

import java.awt.AWTException;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

/**
 * This class implements an ImageProducer which reads Microsoft .BMP image format.
 *
 * 1-, 4-, 8-, and 24-bit uncompressed images (only) are supported,
 * in either or both OS/2 1.x (aka. Windows 2.x) or Windows 3.x
 * formats.
 */
public class BmpImageProducer implements ImageProducer, Runnable {

	/**
	 * Title shown on the progress gauge of each in-memory decode.
	 */
	static final String DECODER_NAME = "BMP Decoder";

	private String fileName = null;
	private URL url = null;

	/**
	 * Registered consumers; isConsumer is checked before each step, so a removed consumer stops
	 * receiving calls.
	 */
	private Vector consumers = new Vector();
	/**
	 * While non-null, further addConsumer calls wait; run clears it.
	 */
	private ImageConsumer currentConsumer = null; // handed over to the thread that serves it
	private final Object decodeLock = new Object();
	/**
	 * Raw stream of the current streaming decode; removeConsumer closes and clears it.
	 */
	private InputStream inputStream = null;
	private DataInputStream dataStream = null;
	private String errorMessage = null;

	String imageName;
	boolean imageRead;
	boolean extendedHeader;
	boolean topDown; // the rows are stored from the top (a negative height)

	ColorModel colorModel = null;
	/**
	 * Only one of these three arrays is filled per in-memory decode: packedPixels for 1 and 4
	 * bits, bytePixels for 8, intPixels for 24.
	 */
	byte bytePixels[];
	int intPixels[];
	byte packedPixels[];
	/**
	 * Bytes per row in packedPixels without the file's 4-byte padding, e.g. 10 pixels at 1 bit
	 * give (10+7)/8 = 2.
	 */
	int scanlineBytes;

	byte signature[];
	int fileSize;
	int dataOffset;

	/**
	 * 12 selects the core header; any other value is read as an info header of at least 40 bytes.
	 */
	int headerSize;
	int width;
	int height;
	int colorPlanes;
	int bitsPerPixel;

	int compression;
	int imageSize;
	int xPixelsPerMeter;
	int yPixelsPerMeter;
	int colorsUsed;
	int importantColors;

	/**
	 * Sets only the name; fileName and url stay null, so an instance built here is used through
	 * readImage.
	 */
	public BmpImageProducer(String name) {
		imageName = name;
		signature = new byte[2];
		imageRead = false;
		pr.checkRegistered(null);
	}

	/**
	 * Keeps url and name for openSource, which resolves the name against the url when streaming to
	 * consumers.
	 */
	public BmpImageProducer(URL url, String name) {
		imageName = name;
		signature = new byte[2];
		imageRead = false;
		fileName = name;
		this.url = url;
		pr.checkRegistered(null);
	}

	/**
	 * Byte i is shifted by 8*i, so bytes 0x36, 0x04 give 0x0436 = 1078; with 4 bytes a top byte of
	 * 0x80 or more wraps to a negative int, which is how readInfoHeader sees a top-down height.
	 */
	private int readLittleEndian(DataInputStream in, int numBytes) throws IOException {
		int value = 0;
		for (int i = 0; i < numBytes; i++) {
			value += in.readUnsignedByte() << i * 8;
		}
		return value;
	}

	private int readThreeBytes(DataInputStream in) throws IOException {
		return in.readUnsignedByte() + (in.readUnsignedByte() << 8) + (in.readUnsignedByte() << 16);
	}

	/**
	 * Reads the 14-byte file header: the 'BM' signature, the total size, 4 skipped bytes, then the
	 * offset of the pixel data from the file start.
	 */
	void readFileHeader(DataInputStream in) throws IOException, AWTException {
		in.read(signature);
		if ((signature[0] != 'B') || (signature[1] != 'M')) {
			throw new AWTException("Not BMP format");
		} else {
			fileSize = readLittleEndian(in, 4);
			in.skipBytes(4);
			dataOffset = readLittleEndian(in, 4);
			return;
		}
	}

	/**
	 * With numColors 0 the count follows bitsPerPixel (2, 16, 256, none for 24) and other depths
	 * throw; entries come as B,G,R, plus a pad byte in the info format, and are reordered into
	 * R,G,B.
	 */
	void readColorTable(DataInputStream in, int numColors) throws IOException, AWTException {
		if (numColors == 0) {
			switch (bitsPerPixel) {
			case 1:
				numColors = 2;
				break;

			case 4:
				numColors = 16;
				break;

			case 8:
				numColors = 256;
				break;

			case 24:
				numColors = 0;
				break;

			default:
				numColors = -1;
				break;
			}
		}
		if (numColors == -1) {
			throw new AWTException("Invalid bits per pixel: " + bitsPerPixel);
		}
		if (numColors != 0) {
			byte palette[] = new byte[numColors * 3];
			for (int k = 0; k < numColors; k++) {
				palette[k * 3 + 2] = in.readByte();
				palette[k * 3 + 1] = in.readByte();
				palette[k * 3] = in.readByte();
				if (extendedHeader) {
					in.skipBytes(1);
				}
			}

			// 8 bits per index even for 1- and 4-bit images, since the consumer path unpacks each
			// pixel into a whole byte.
			colorModel = new IndexColorModel(8, numColors, palette, 0, false);
		} else {
			// 24-bit pixels are read as ints laid out 0xRRGGBB.
			colorModel = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
		}
		// Skips what lies between the color table and dataOffset: an 8-bit info header with 256
		// colors and offset 1078 gives 1078-14-40-1024 = 0.
		in.skipBytes(dataOffset - 14 - headerSize - numColors * (extendedHeader ? 4 : 3)); // on to the pixels
	}

	/**
	 * The core header has 16-bit sizes and no compression field, so compression keeps its value, 0
	 * on a new instance.
	 */
	void readCoreHeader(DataInputStream in) throws IOException, AWTException {
		extendedHeader = false;
		width = readLittleEndian(in, 2);
		height = readLittleEndian(in, 2);
		colorPlanes = readLittleEndian(in, 2);
		bitsPerPixel = readLittleEndian(in, 2);
		readColorTable(in, 0);
	}

	/**
	 * Width and height are signed 32-bit here; a negative height is stored positive with topDown
	 * set.
	 */
	void readInfoHeader(DataInputStream in) throws IOException, AWTException {
		extendedHeader = true;
		width = readLittleEndian(in, 4);
		height = readLittleEndian(in, 4);
		topDown = height < 0;
		if (topDown)
			height = -height;
		colorPlanes = readLittleEndian(in, 2);
		bitsPerPixel = readLittleEndian(in, 2);
		compression = readLittleEndian(in, 4);
		imageSize = readLittleEndian(in, 4);
		xPixelsPerMeter = readLittleEndian(in, 4);
		yPixelsPerMeter = readLittleEndian(in, 4);
		colorsUsed = readLittleEndian(in, 4);
		importantColors = readLittleEndian(in, 4);
		// A 124-byte header, for example, skips 84 bytes before the color table.
		in.skipBytes(headerSize - 40); // the rest of a larger header
		readColorTable(in, colorsUsed);
	}

	/**
	 * The registration check comes first and may throw before any header byte is read; headerSize
	 * then picks the header format.
	 */
	void readHeader(DataInputStream in) throws IOException, AWTException {
		int i = pr.checkRegistered(null);
		Date date = new Date(System.currentTimeMillis());
		if ((i < 1) && (date.after(new Date(109, 0, 31))))
			throw new AWTException(Messages.registrationExpired);
		headerSize = readLittleEndian(in, 4);
		if (headerSize == 12) {
			readCoreHeader(in);
		} else {
			readInfoHeader(in);
		}
	}

	/**
	 * Each file row is padded to 4 bytes: width 10 gives rowSize (10+31)/32*4 = 4, of which only
	 * scanlineBytes = 2 are kept.
	 */
	void decode1Bit(DataInputStream in, ImageConsumer consumer) throws IOException {
		ImageArrays.prepare();
		if (compression == 0) {
			scanlineBytes = (width + 7) / 8;
			int rowSize = (width + 31) / 32 * 4;
			byte rowBuffer[] = new byte[rowSize];
			if (consumer != null) {
				ImageArrays.prepare();
				byte rowPixels[] = new byte[width];
				// Rows count down because the file stores the bottom row first; for a top-down
				// file y becomes height-1-row, so the first file row lands at y 0.
				for (int row = height - 1; row >= 0; row--) {
					FileUtils.readFully(in, rowBuffer);
					ImageArrays.unpack1Bit(rowBuffer, 0, 0, rowPixels, 0, width);
					// On the consumer path each row is unpacked to one byte per pixel before
					// delivery.
					consumer.setPixels(0, topDown ? height - 1 - row : row, width, 1, colorModel, rowPixels, 0, width);
				}

			} else {
				// Without a consumer the rows stay packed in file bit order, row r at
				// r*scanlineBytes.
				packedPixels = new byte[height * scanlineBytes];
				// The gauge runs on its own thread and is disposed in the finally block even when
				// reading fails or is cancelled.
				Gauge gauge = new Gauge(DECODER_NAME, Messages.readingImage + "...", 0, height, true);
				(new Thread(gauge)).start();
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
				}
				try {
					for (int row = height - 1; row >= 0; row--) {
						int offset = row * scanlineBytes;
						FileUtils.readFully(in, rowBuffer);
						System.arraycopy(rowBuffer, 0, packedPixels, offset, scanlineBytes);
						// Progress is rows done: the first row read (row = height-1) reports 1.
						gauge.setValue(height - row);
						Thread.yield();
						// Cancelling in the gauge ends the read with an IOException, which
						// readImage turns into an AWTException.
						if (gauge.cancelled)
							throw new IOException(Messages.operationCancelled);
					}

				} finally {
					gauge.dispose();
				}
			}
		} else {
			throw new IOException("Compressed images not supported");
		}
	}

	void decode4Bit(DataInputStream in, ImageConsumer consumer) throws IOException {
		if (compression == 0) {
			// Two pixels per byte: width 5 keeps 3 bytes of a rowSize of (20+31)/32*4 = 4.
			scanlineBytes = (width + 1) / 2;
			int rowSize = (width * 4 + 31) / 32 * 4;
			byte rowBuffer[] = new byte[rowSize];
			if (consumer != null) {
				byte rowPixels[] = new byte[width];
				// The loop also stops once the consumer is removed, leaving the remaining rows
				// unread.
				for (int row = height - 1; row >= 0 && isConsumer(consumer); row--) {
					FileUtils.readFully(in, rowBuffer);
					ImageArrays.unpack4Bit(rowBuffer, 0, 0, rowPixels, 0, width);
					consumer.setPixels(0, topDown ? height - 1 - row : row, width, 1, colorModel, rowPixels, 0, width);
				}

			} else {
				packedPixels = new byte[height * scanlineBytes];
				Gauge gauge = new Gauge(DECODER_NAME, Messages.readingImage + "...", 0, height, true);
				(new Thread(gauge)).start();
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
				}
				try {
					for (int row = height - 1; row >= 0; row--) {
						int offset = row * scanlineBytes;
						FileUtils.readFully(in, rowBuffer);
						System.arraycopy(rowBuffer, 0, packedPixels, offset, scanlineBytes);
						gauge.setValue(height - row);
						if (gauge.cancelled)
							throw new IOException(Messages.operationCancelled);
					}

				} finally {
					gauge.dispose();
				}
			}
		} else {
			throw new IOException("Compressed images not supported");
		}
	}

	void decode8Bit(DataInputStream in, ImageConsumer consumer) throws IOException {
		if (compression == 0) {
			// Width 5 gives rowSize 8; the buffer goes straight to the consumer and only its first
			// width bytes are used.
			int rowSize = (width * 8 + 31) / 32 * 4;
			byte rowBuffer[] = new byte[rowSize];
			if (consumer != null) {
				for (int row = height - 1; row >= 0 && isConsumer(consumer); row--) {
					FileUtils.readFully(in, rowBuffer);
					consumer.setPixels(0, topDown ? height - 1 - row : row, width, 1, colorModel, rowBuffer, 0, width);
				}

			} else {
				// One byte per pixel with no padding, row r at r*width.
				bytePixels = new byte[height * width];
				Gauge gauge = new Gauge(DECODER_NAME, Messages.readingImage + "...", 0, height, true);
				(new Thread(gauge)).start();
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
				}
				try {
					for (int row = height - 1; row >= 0; row--) {
						int offset = row * width;
						FileUtils.readFully(in, rowBuffer);
						System.arraycopy(rowBuffer, 0, bytePixels, offset, width);
						gauge.setValue(height - row);
						Thread.yield();
						if (gauge.cancelled)
							throw new IOException(Messages.operationCancelled);
					}

				} finally {
					gauge.dispose();
				}
			}
		} else {
			throw new IOException("Compressed images not supported");
		}
	}

	void decode24Bit(DataInputStream in, ImageConsumer consumer) throws IOException {
		if (compression == 0) {
			// Width 3 takes 9 bytes, padded to rowSize (72+31)/32*4 = 12.
			int rowSize = (width * 24 + 31) / 32 * 4;
			byte rowBuffer[] = new byte[rowSize];
			if (consumer != null) {
				int rowPixels[] = new int[width];
				for (int row = height - 1; row >= 0 && isConsumer(consumer); row--) {
					FileUtils.readFully(in, rowBuffer);
					ImageArrays.unpack24Bit(rowBuffer, 0, rowPixels, 0, width);
					consumer.setPixels(0, topDown ? height - 1 - row : row, width, 1, colorModel, rowPixels, 0, width);
				}

			} else {
				// Rows are unpacked straight into intPixels at row*width.
				intPixels = new int[height * width];
				Gauge gauge = new Gauge(DECODER_NAME, Messages.readingImage + "...", 0, height, true);
				(new Thread(gauge)).start();
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
				}
				try {
					for (int row = height - 1; row >= 0; row--) {
						int offset = row * width;
						FileUtils.readFully(in, rowBuffer);
						ImageArrays.unpack24Bit(rowBuffer, 0, intPixels, offset, width);
						gauge.setValue(height - row);
						Thread.yield();
						if (gauge.cancelled)
							throw new IOException(Messages.operationCancelled);
					}

				} finally {
					gauge.dispose();
				}
			}
		} else {
			throw new IOException("Compressed images not supported");
		}
	}

	/**
	 * A null consumer selects the in-memory path of each decoder.
	 */
	void decodePixels(DataInputStream in, ImageConsumer consumer) throws IOException, AWTException {
		switch (bitsPerPixel) {
		case 1:
			decode1Bit(in, consumer);
			break;

		case 4:
			decode4Bit(in, consumer);
			break;

		case 8:
			decode8Bit(in, consumer);
			break;

		case 24:
			decode24Bit(in, consumer);
			break;

		default:
			throw new AWTException("Invalid bits per pixel: " + bitsPerPixel);
		}
	}

	/**
	 * Order matters: the file header, then the header and color table that end at dataOffset, then
	 * the pixels. Resolution is pixels per meter *254/10000 in integer math, so 3780 becomes 96.
	 */
	public ImageProducer readImage(DataInputStream in) throws AWTException {
		EMemImageSource image = null;
		try {
			readFileHeader(in);
			readHeader(in);
			decodePixels(in, null);
			// Packed images pass bitsPerPixel and scanlineBytes as the row stride; 8- and 24-bit
			// images use width as the stride.
			if (bitsPerPixel < 8) {
				image = new EMemImageSource(width, height, colorModel, packedPixels, bitsPerPixel, 0, scanlineBytes, Math.round(xPixelsPerMeter * 254 / 10000),
						Math.round(yPixelsPerMeter * 254 / 10000));
			} else if (bitsPerPixel == 8) {
				image = new EMemImageSource(width, height, colorModel, bytePixels, 0, width, Math.round(xPixelsPerMeter * 254 / 10000),
						Math.round(yPixelsPerMeter * 254 / 10000));
			} else {
				image = new EMemImageSource(width, height, colorModel, intPixels, 0, width, Math.round(xPixelsPerMeter * 254 / 10000),
						Math.round(yPixelsPerMeter * 254 / 10000));
			}
			// The loops placed the first file row at the bottom, so a top-down file is flipped
			// afterwards.
			if (topDown)
				image.flipVertical();
			imageRead = true;
		} catch (IOException e) {
			// IOExceptions, including cancellation, become AWTExceptions carrying the message
			// text.
			throw new AWTException(e.toString());
		}
		return image;
	}

	/**
	 * Prints the header fields only after a completed decode, and the info-header fields only for
	 * that format.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		if (imageRead) {
			sb.append("       name: " + imageName + "\n");
			sb.append("       size: " + fileSize + "\n");
			sb.append(" img offset: " + dataOffset + "\n");
			sb.append("header size: " + headerSize + "\n");
			sb.append("      width: " + width + "\n");
			sb.append("     height: " + height + "\n");
			sb.append(" clr planes: " + colorPlanes + "\n");
			sb.append(" bits/pixel: " + bitsPerPixel + "\n");
			if (extendedHeader) {
				sb.append("compression: " + compression + "\n");
				sb.append(" image size: " + imageSize + "\n");
				sb.append("Xpels/meter: " + xPixelsPerMeter + "\n");
				sb.append("Ypels/meter: " + yPixelsPerMeter + "\n");
				sb.append("colors used: " + colorsUsed + "\n");
				sb.append("primary clr: " + importantColors + "\n");
			}
		} else {
			sb.append("Image not read yet.");
		}
		return sb.toString();
	}

	/** Reads the image from the stream, which is closed after it, also when it fails. */
	private static ImageProducer readAndClose(BmpImageProducer producer, InputStream in) throws AWTException, IOException {
		try {
			return producer.readImage(new DataInputStream(new BufferedInputStream(in)));
		} finally {
			in.close();
		}
	}

	/**
	 * The file stream is closed by readAndClose whether or not decoding succeeds.
	 */
	public static ImageProducer getImageProducer(String name) throws AWTException {
		ImageProducer image = null;
		InputStream in = null;
		try {
			BmpImageProducer producer = new BmpImageProducer(name);
			in = new FileInputStream(name);
			image = readAndClose(producer, in);
		} catch (IOException e) {
			throw new AWTException(e.toString());
		}
		return image;
	}

	/**
	 * The name is resolved relative to url before opening.
	 */
	public static ImageProducer getImageProducer(URL url, String name) throws AWTException {
		ImageProducer image = null;
		InputStream in = null;
		try {
			BmpImageProducer producer = new BmpImageProducer(name);
			in = (new URL(url, name)).openStream();
			image = readAndClose(producer, in);
		} catch (MalformedURLException e) {
			throw new AWTException(e.toString());
		} catch (IOException e) {
			throw new AWTException(e.toString());
		}
		return image;
	}

	/**
	 * Only the text after the last '/' of the URL becomes the image name.
	 */
	public static ImageProducer getImageProducer(URL url) throws AWTException {
		ImageProducer image = null;
		InputStream in = null;
		String name = url.toString();
		int i;
		if ((i = name.lastIndexOf('/')) >= 0)
			name = name.substring(i + 1);
		try {
			BmpImageProducer producer = new BmpImageProducer(name);
			in = url.openStream();
			image = readAndClose(producer, in);
		} catch (MalformedURLException e) {
			throw new AWTException(e.toString());
		} catch (IOException e) {
			throw new AWTException(e.toString());
		}
		return image;
	}

	/**
	 * A consumer already present is ignored. Otherwise this waits, releasing the monitor, until
	 * run has taken the previous handoff, then starts one thread for this consumer.
	 */
	public synchronized void addConsumer(ImageConsumer consumer) {
		if (consumers.contains(consumer))
			return;
		consumers.addElement(consumer);
		while (currentConsumer != null) // the last one is not yet taken by its thread
			try {
				wait();
			} catch (InterruptedException e) {
			}
		currentConsumer = consumer;
		(new Thread(this)).start();
	}

	/**
	 * The handoff clears currentConsumer and wakes waiting addConsumer calls before decoding, so
	 * later consumers queue on decodeLock instead of on this monitor.
	 */
	public void run() {
		ImageConsumer consumer;
		synchronized (this) { // takes the consumer that addConsumer() hands over
			consumer = currentConsumer;
			currentConsumer = null;
			notifyAll();
		}
		if (consumer != null)
			synchronized (decodeLock) { // one decoding at a time: the stream and the header are fields
				requestTopDownLeftRightResend(consumer);
			}
	}

	public synchronized boolean isConsumer(ImageConsumer consumer) {
		return consumers.contains(consumer);
	}

	/**
	 * Closing the stream leaves a decode in progress for this producer without its input.
	 */
	public synchronized void removeConsumer(ImageConsumer consumer) {
		if (isConsumer(consumer)) {
			consumers.removeElement(consumer);
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
				inputStream = null;
			}
		}
	}

	public void startProduction(ImageConsumer consumer) {
		addConsumer(consumer);
	}

	/**
	 * Reopens the source, rereads the headers and streams the pixels; any failure is saved for
	 * getErrorMessage, reported as IMAGEERROR and the consumer removed.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer consumer) {
		try {
			openSource(consumer);
			if (isConsumer(consumer))
				decodePixels(dataStream, consumer);
			if (isConsumer(consumer)) {
				consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
				if (isConsumer(consumer)) {
					consumer.imageComplete(ImageConsumer.IMAGEERROR);
					removeConsumer(consumer);
				}
				imageRead = true;
			}
		} catch (Exception e) {
			errorMessage = e.toString();
			if (isConsumer(consumer)) {
				consumer.imageComplete(ImageConsumer.IMAGEERROR);
				removeConsumer(consumer);
			}
		}
	}

	void openSource(ImageConsumer consumer) throws AWTException {
		if (isConsumer(consumer)) {
			inputStream = null;
			try {
				if ((fileName == null) || (fileName.length() == 0)) {
					imageName = url.toString();
					int i;
					if ((i = imageName.lastIndexOf('/')) >= 0)
						imageName = imageName.substring(i + 1);
					inputStream = url.openStream();
				} else if (url == null) {
					inputStream = new FileInputStream(fileName);
				} else {
					String urlString = url.toString();
					if (urlString.endsWith(fileName))
						url = new URL(urlString.substring(0, urlString.length() - fileName.length()));
					inputStream = (new URL(url, fileName)).openStream();
				}
				// Headers are read here so width, height and colorModel are set before
				// setDimensions and setColorModel.
				dataStream = new DataInputStream(new BufferedInputStream(inputStream));
				readFileHeader(dataStream);
				readHeader(dataStream);
			} catch (MalformedURLException e) {
				throw new AWTException(e.toString());
			} catch (IOException e) {
				throw new AWTException(e.toString());
			}
			if (isConsumer(consumer)) {
				consumer.setDimensions(width, height);
				if (isConsumer(consumer))
					consumer.setColorModel(colorModel);
			}
		}
		// Rows arrive once, whole and in a single pass, matching these hints.
		if (isConsumer(consumer))
			consumer.setHints(ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
	}

	/**
	 * Text of the last failed streamed decode, or null if none has failed.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
