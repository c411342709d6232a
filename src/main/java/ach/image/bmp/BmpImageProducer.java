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

	static final String DECODER_NAME = "BMP Decoder";

	private String fileName = null;
	private URL url = null;

	private Vector consumers = new Vector();
	private ImageConsumer currentConsumer = null; // handed over to the thread that serves it
	private final Object decodeLock = new Object();
	private InputStream inputStream = null;
	private DataInputStream dataStream = null;
	private String errorMessage = null;

	String imageName;
	boolean imageRead;
	boolean extendedHeader;
	boolean topDown; // the rows are stored from the top (a negative height)

	ColorModel colorModel = null;
	byte bytePixels[];
	int intPixels[];
	byte packedPixels[];
	int scanlineBytes;

	byte signature[];
	int fileSize;
	int dataOffset;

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

	public BmpImageProducer(String s) {
		imageName = s;
		signature = new byte[2];
		imageRead = false;
		pr.checkRegistered(null);
	}

	public BmpImageProducer(URL url, String s) {
		imageName = s;
		signature = new byte[2];
		imageRead = false;
		fileName = s;
		this.url = url;
		pr.checkRegistered(null);
	}

	private int readLittleEndian(DataInputStream datainputstream, int i) throws IOException {
		int j = 0;
		int k = 0;
		for (int l = 0; l < i; l++) {
			j += datainputstream.readUnsignedByte() << l * 8;
		}
		return j;
	}

	private int readThreeBytes(DataInputStream datainputstream) throws IOException {
		return datainputstream.readUnsignedByte() + (datainputstream.readUnsignedByte() << 8) + (datainputstream.readUnsignedByte() << 16);
	}

	void readFileHeader(DataInputStream datainputstream) throws IOException, AWTException {
		datainputstream.read(signature);
		if ((signature[0] != 66) || (signature[1] != 77)) {
			throw new AWTException("Not BMP format");
		} else {
			fileSize = readLittleEndian(datainputstream, 4);
			datainputstream.skipBytes(4);
			dataOffset = readLittleEndian(datainputstream, 4);
			return;
		}
	}

	void readColorTable(DataInputStream datainputstream, int i) throws IOException, AWTException {
		if (i == 0) {
			switch (bitsPerPixel) {
			case 1:
				i = 2;
				break;

			case 4:
				i = 16;
				break;

			case 8:
				i = 256;
				break;

			case 24:
				i = 0;
				break;

			default:
				i = -1;
				break;
			}
		}
		if (i == -1) {
			throw new AWTException((new StringBuffer()).append("Invalid bits per pixel: ").append(bitsPerPixel).toString());
		}
		if (i != 0) {
			byte palette[] = new byte[i * 3];
			for (int k = 0; k < i; k++) {
				palette[k * 3 + 2] = datainputstream.readByte();
				palette[k * 3 + 1] = datainputstream.readByte();
				palette[k * 3] = datainputstream.readByte();
				if (extendedHeader) {
					datainputstream.skipBytes(1);
				}
			}

			colorModel = new IndexColorModel(8, i, palette, 0, false);
		} else {
			colorModel = new DirectColorModel(24, 0xff0000, 65280, 255);
		}
		datainputstream.skipBytes(dataOffset - 14 - headerSize - i * (extendedHeader ? 4 : 3)); // on to the pixels
	}

	void readCoreHeader(DataInputStream datainputstream) throws IOException, AWTException {
		extendedHeader = false;
		width = readLittleEndian(datainputstream, 2);
		height = readLittleEndian(datainputstream, 2);
		colorPlanes = readLittleEndian(datainputstream, 2);
		bitsPerPixel = readLittleEndian(datainputstream, 2);
		readColorTable(datainputstream, 0);
	}

	void readInfoHeader(DataInputStream datainputstream) throws IOException, AWTException {
		extendedHeader = true;
		width = readLittleEndian(datainputstream, 4);
		height = readLittleEndian(datainputstream, 4);
		topDown = height < 0;
		if (topDown)
			height = -height;
		colorPlanes = readLittleEndian(datainputstream, 2);
		bitsPerPixel = readLittleEndian(datainputstream, 2);
		compression = readLittleEndian(datainputstream, 4);
		imageSize = readLittleEndian(datainputstream, 4);
		xPixelsPerMeter = readLittleEndian(datainputstream, 4);
		yPixelsPerMeter = readLittleEndian(datainputstream, 4);
		colorsUsed = readLittleEndian(datainputstream, 4);
		importantColors = readLittleEndian(datainputstream, 4);
		datainputstream.skipBytes(headerSize - 40); // the rest of a larger header
		readColorTable(datainputstream, colorsUsed);
	}

	void readHeader(DataInputStream datainputstream) throws IOException, AWTException {
		int i = pr.checkRegistered(null);
		Date date = new Date(System.currentTimeMillis());
		if ((i < 1) && (date.after(new Date(109, 0, 31))))
			throw new AWTException(Messages.registrationExpired);
		headerSize = readLittleEndian(datainputstream, 4);
		if (headerSize == 12) {
			readCoreHeader(datainputstream);
		} else {
			readInfoHeader(datainputstream);
		}
	}

	void decode1Bit(DataInputStream datainputstream, ImageConsumer imageconsumer) throws IOException {
		int i = 0;
		ImageArrays.prepare();
		if (compression == 0) {
			scanlineBytes = (width + 7) / 8;
			int k = 1;
			int rowSize = (width * k + 31) / 32 * 4;
			byte rowBuffer[] = new byte[rowSize];
			if (imageconsumer != null) {
				ImageArrays.prepare();
				byte rowPixels[] = new byte[width];
				for (int row = height - 1; row >= 0; row--) {
					FileUtils.readFully(datainputstream, rowBuffer);
					ImageArrays.unpack1Bit(rowBuffer, 0, 0, rowPixels, 0, width);
					imageconsumer.setPixels(0, topDown ? height - 1 - row : row, width, 1, colorModel, rowPixels, 0, width);
				}

			} else {
				packedPixels = new byte[height * scanlineBytes];
				Gauge gauge = new Gauge("BMP Decoder", (new StringBuffer()).append(Messages.readingImage).append("...").toString(), 0, height, true);
				(new Thread(gauge)).start();
				try {
					Thread.sleep(50L);
				} catch (InterruptedException interruptedexception) {
				}
				try {
					for (int row = height - 1; row >= 0; row--) {
						int offset = row * scanlineBytes;
						FileUtils.readFully(datainputstream, rowBuffer);
						System.arraycopy(rowBuffer, 0, packedPixels, offset, scanlineBytes);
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

	void decode4Bit(DataInputStream datainputstream, ImageConsumer imageconsumer) throws IOException {
		int i = 0;
		if (compression == 0) {
			scanlineBytes = (width + 1) / 2;
			int k = 4;
			int rowSize = (width * k + 31) / 32 * 4;
			byte rowBuffer[] = new byte[rowSize];
			if (imageconsumer != null) {
				byte rowPixels[] = new byte[width];
				for (int row = height - 1; row >= 0 && isConsumer(imageconsumer); row--) {
					FileUtils.readFully(datainputstream, rowBuffer);
					ImageArrays.unpack4Bit(rowBuffer, 0, 0, rowPixels, 0, width);
					imageconsumer.setPixels(0, topDown ? height - 1 - row : row, width, 1, colorModel, rowPixels, 0, width);
				}

			} else {
				packedPixels = new byte[height * scanlineBytes];
				Gauge gauge = new Gauge("BMP Decoder", (new StringBuffer()).append(Messages.readingImage).append("...").toString(), 0, height, true);
				(new Thread(gauge)).start();
				try {
					Thread.sleep(50L);
				} catch (InterruptedException interruptedexception) {
				}
				try {
					for (int row = height - 1; row >= 0; row--) {
						int offset = row * scanlineBytes;
						FileUtils.readFully(datainputstream, rowBuffer);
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

	void decode8Bit(DataInputStream datainputstream, ImageConsumer imageconsumer) throws IOException {
		if (compression == 0) {
			int i = width;
			int k = 8;
			int rowSize = (width * k + 31) / 32 * 4;
			byte rowBuffer[] = new byte[rowSize];
			if (imageconsumer != null) {
				for (int row = height - 1; row >= 0 && isConsumer(imageconsumer); row--) {
					FileUtils.readFully(datainputstream, rowBuffer);
					imageconsumer.setPixels(0, topDown ? height - 1 - row : row, width, 1, colorModel, rowBuffer, 0, width);
				}

			} else {
				bytePixels = new byte[height * width];
				Gauge gauge = new Gauge("BMP Decoder", (new StringBuffer()).append(Messages.readingImage).append("...").toString(), 0, height, true);
				(new Thread(gauge)).start();
				try {
					Thread.sleep(50L);
				} catch (InterruptedException interruptedexception) {
				}
				try {
					for (int row = height - 1; row >= 0; row--) {
						int offset = row * width;
						FileUtils.readFully(datainputstream, rowBuffer);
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

	void decode24Bit(DataInputStream datainputstream, ImageConsumer imageconsumer) throws IOException {
		if (compression == 0) {
			int k = width * 3;
			int l = 24;
			int rowSize = (width * l + 31) / 32 * 4;
			byte rowBuffer[] = new byte[rowSize];
			if (imageconsumer != null) {
				int rowPixels[] = new int[width];
				for (int row = height - 1; row >= 0 && isConsumer(imageconsumer); row--) {
					FileUtils.readFully(datainputstream, rowBuffer);
					ImageArrays.unpack24Bit(rowBuffer, 0, rowPixels, 0, width);
					imageconsumer.setPixels(0, topDown ? height - 1 - row : row, width, 1, colorModel, rowPixels, 0, width);
				}

			} else {
				intPixels = new int[height * width];
				Gauge gauge = new Gauge("BMP Decoder", (new StringBuffer()).append(Messages.readingImage).append("...").toString(), 0, height, true);
				(new Thread(gauge)).start();
				try {
					Thread.sleep(50L);
				} catch (InterruptedException interruptedexception) {
				}
				try {
					for (int row = height - 1; row >= 0; row--) {
						int offset = row * width;
						FileUtils.readFully(datainputstream, rowBuffer);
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

	void decodePixels(DataInputStream datainputstream, ImageConsumer imageconsumer) throws IOException, AWTException {
		switch (bitsPerPixel) {
		case 1:
			decode1Bit(datainputstream, imageconsumer);
			break;

		case 4:
			decode4Bit(datainputstream, imageconsumer);
			break;

		case 8:
			decode8Bit(datainputstream, imageconsumer);
			break;

		case 24:
			decode24Bit(datainputstream, imageconsumer);
			break;

		default:
			throw new AWTException((new StringBuffer()).append("Invalid bits per pixel: ").append(bitsPerPixel).toString());
		}
	}

	public ImageProducer readImage(DataInputStream datainputstream) throws AWTException {
		Object obj = null;
		try {
			readFileHeader(datainputstream);
			readHeader(datainputstream);
			decodePixels(datainputstream, null);
			if (bitsPerPixel < 8) {
				obj = new EMemImageSource(width, height, colorModel, packedPixels, bitsPerPixel, 0, scanlineBytes, Math.round(xPixelsPerMeter * 254 / 10000),
						Math.round(yPixelsPerMeter * 254 / 10000));
			} else if (bitsPerPixel == 8) {
				obj = new EMemImageSource(width, height, colorModel, bytePixels, 0, width, Math.round(xPixelsPerMeter * 254 / 10000),
						Math.round(yPixelsPerMeter * 254 / 10000));
			} else {
				obj = new EMemImageSource(width, height, colorModel, intPixels, 0, width, Math.round(xPixelsPerMeter * 254 / 10000),
						Math.round(yPixelsPerMeter * 254 / 10000));
			}
			if (topDown)
				((EMemImageSource) obj).flipVertical();
			imageRead = true;
		} catch (IOException ioexception) {
			throw new AWTException(ioexception.toString());
		}
		return ((ImageProducer) (obj));
	}

	public String toString() {
		StringBuffer stringbuffer = new StringBuffer("");
		if (imageRead) {
			stringbuffer.append((new StringBuffer()).append("       name: ").append(imageName).append("\n").toString());
			stringbuffer.append((new StringBuffer()).append("       size: ").append(fileSize).append("\n").toString());
			stringbuffer.append((new StringBuffer()).append(" img offset: ").append(dataOffset).append("\n").toString());
			stringbuffer.append((new StringBuffer()).append("header size: ").append(headerSize).append("\n").toString());
			stringbuffer.append((new StringBuffer()).append("      width: ").append(width).append("\n").toString());
			stringbuffer.append((new StringBuffer()).append("     height: ").append(height).append("\n").toString());
			stringbuffer.append((new StringBuffer()).append(" clr planes: ").append(colorPlanes).append("\n").toString());
			stringbuffer.append((new StringBuffer()).append(" bits/pixel: ").append(bitsPerPixel).append("\n").toString());
			if (extendedHeader) {
				stringbuffer.append((new StringBuffer()).append("compression: ").append(compression).append("\n").toString());
				stringbuffer.append((new StringBuffer()).append(" image size: ").append(imageSize).append("\n").toString());
				stringbuffer.append((new StringBuffer()).append("Xpels/meter: ").append(xPixelsPerMeter).append("\n").toString());
				stringbuffer.append((new StringBuffer()).append("Ypels/meter: ").append(yPixelsPerMeter).append("\n").toString());
				stringbuffer.append((new StringBuffer()).append("colors used: ").append(colorsUsed).append("\n").toString());
				stringbuffer.append((new StringBuffer()).append("primary clr: ").append(importantColors).append("\n").toString());
			}
		} else {
			stringbuffer.append("Image not read yet.");
		}
		return stringbuffer.toString();
	}

	public static ImageProducer getImageProducer(String s) throws AWTException {
		Object obj = null;
		InputStream inputstream = null;
		try {
			BmpImageProducer producer = new BmpImageProducer(s);
			inputstream = new FileInputStream(s);
			try {
				obj = producer.readImage(new DataInputStream(new BufferedInputStream(inputstream)));
			} finally {
				inputstream.close();
			}
		} catch (IOException ioexception) {
			throw new AWTException(ioexception.toString());
		}
		return ((ImageProducer) (obj));
	}

	public static ImageProducer getImageProducer(URL url, String s) throws AWTException {
		Object obj = null;
		InputStream inputstream = null;
		try {
			BmpImageProducer producer = new BmpImageProducer(s);
			inputstream = (new URL(url, s)).openStream();
			try {
				obj = producer.readImage(new DataInputStream(new BufferedInputStream(inputstream)));
			} finally {
				inputstream.close();
			}
		} catch (MalformedURLException malformedurlexception) {
			throw new AWTException(malformedurlexception.toString());
		} catch (IOException ioexception) {
			throw new AWTException(ioexception.toString());
		}
		return ((ImageProducer) (obj));
	}

	public static ImageProducer getImageProducer(URL url) throws AWTException {
		Object obj = null;
		InputStream inputstream = null;
		String s = url.toString();
		int i;
		if ((i = s.lastIndexOf('/')) >= 0)
			s = s.substring(i + 1);
		try {
			BmpImageProducer producer = new BmpImageProducer(s);
			inputstream = url.openStream();
			try {
				obj = producer.readImage(new DataInputStream(new BufferedInputStream(inputstream)));
			} finally {
				inputstream.close();
			}
		} catch (MalformedURLException malformedurlexception) {
			throw new AWTException(malformedurlexception.toString());
		} catch (IOException ioexception) {
			throw new AWTException(ioexception.toString());
		}
		return ((ImageProducer) (obj));
	}

	public synchronized void addConsumer(ImageConsumer imageconsumer) {
		if (consumers.contains(imageconsumer))
			return;
		consumers.addElement(imageconsumer);
		while (currentConsumer != null) // the last one is not yet taken by its thread
			try {
				wait();
			} catch (InterruptedException interruptedexception) {
			}
		currentConsumer = imageconsumer;
		(new Thread(this)).start();
	}

	public void run() {
		ImageConsumer imageconsumer;
		synchronized (this) { // takes the consumer that addConsumer() hands over
			imageconsumer = currentConsumer;
			currentConsumer = null;
			notifyAll();
		}
		if (imageconsumer != null)
			synchronized (decodeLock) { // one decoding at a time: the stream and the header are fields
				requestTopDownLeftRightResend(imageconsumer);
			}
	}

	public synchronized boolean isConsumer(ImageConsumer imageconsumer) {
		return consumers.contains(imageconsumer);
	}

	public synchronized void removeConsumer(ImageConsumer imageconsumer) {
		if (isConsumer(imageconsumer)) {
			consumers.removeElement(imageconsumer);
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioexception) {
				}
				inputStream = null;
			}
		}
	}

	public void startProduction(ImageConsumer imageconsumer) {
		addConsumer(imageconsumer);
	}

	public void requestTopDownLeftRightResend(ImageConsumer imageconsumer) {
		try {
			openSource(imageconsumer);
			if (isConsumer(imageconsumer))
				decodePixels(dataStream, imageconsumer);
			if (isConsumer(imageconsumer)) {
				imageconsumer.imageComplete(3);
				if (isConsumer(imageconsumer)) {
					imageconsumer.imageComplete(1);
					removeConsumer(imageconsumer);
				}
				imageRead = true;
			}
		} catch (Exception exception) {
			errorMessage = exception.toString();
			if (isConsumer(imageconsumer)) {
				imageconsumer.imageComplete(1);
				removeConsumer(imageconsumer);
			}
		}
	}

	void openSource(ImageConsumer imageconsumer) throws AWTException {
		if (isConsumer(imageconsumer)) {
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
					String s = url.toString();
					if (s.endsWith(fileName))
						url = new URL(s.substring(0, s.length() - fileName.length()));
					inputStream = (new URL(url, fileName)).openStream();
				}
				dataStream = new DataInputStream(new BufferedInputStream(inputStream));
				readFileHeader(dataStream);
				readHeader(dataStream);
			} catch (MalformedURLException malformedurlexception) {
				throw new AWTException(malformedurlexception.toString());
			} catch (IOException ioexception) {
				throw new AWTException(ioexception.toString());
			}
			if (isConsumer(imageconsumer)) {
				imageconsumer.setDimensions(width, height);
				if (isConsumer(imageconsumer))
					imageconsumer.setColorModel(colorModel);
			}
		}
		if (isConsumer(imageconsumer))
			imageconsumer.setHints(28);
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
