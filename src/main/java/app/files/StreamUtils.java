package app.files;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.util.AppRuntimeException;
import app.util.Logger;

/**
 * Helper methods related to "stream" operations.
 */
public final class StreamUtils {
	private static String className = "c.a.b.g";
	private static int bufferSize = 10000;

	/**
	 * Reads all the data available in <code>in</code> namely an inputStream, and 
	 * returns them in a byte array. Both streams are closed afterwards.
	 * 
	 * @param in input stream
	 * @return read array of bytes
	 * @exception AppRuntimeException
	 */
	public static byte[] readAll(InputStream in) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int count = 0;
		byte[] data = null;
		try {
			// The loop stops only at -1. A short read does not mean the end, so a 25000-byte
			// stream may arrive as 10000, 10000, 5000.
			while (count != -1) {
				byte[] buffer = new byte[StreamUtils.bufferSize];
				count = in.read(buffer);
				// done if count = -1
				if (count != -1) {
					// On a short read, only the first count bytes are copied, so unfilled zeros
					// from the buffer never reach the output.
					if (count < StreamUtils.bufferSize) {
						// dynamic buffer
						byte[] dynamicBuffer = new byte[count];
						for (int i = 0; i < count; i++) {
							dynamicBuffer[i] = buffer[i];
						}
						baos.write(dynamicBuffer);
						
					} else {
						baos.write(buffer);
					}
				}
			}
			// flush output stream
			baos.flush();
			// An empty stream gives a zero-length array, not null.
			data = baos.toByteArray();
		} catch (Throwable t) {
			Logger.error(StreamUtils.className, "getData", t.getMessage(), t);
			throw new AppRuntimeException(t.getMessage());
		}
		finally {
			// close streams
			if (in != null) {
				try {
					// The caller's stream is always closed, even when reading failed.
					in.close();
				} catch (Throwable t) {
					Logger.warn(StreamUtils.className, "getData", "error on closing input stream, " + t.toString());
				}
			}
			try {
				baos.close();
			} catch (Throwable t) {
				Logger.warn(StreamUtils.className, "getData", "error on closing output stream, " + t.toString());
			}
		}
		return data;
	}
	/**
	 * Reads as many bytes from <code>in</code> as <code>bytes</code>
	 * 
	 * @param in input stream
	 * @param bytes maximum number of bytes to be read
	 * @return read bytes or <code>null</code> if the end of the stream is reached
	 */
	public static byte[] readUpTo(InputStream in, int bytes) {
		int count = 0;
		byte[] data = null;
		ByteArrayOutputStream baos = null;
		try {
			byte[] buffer = new byte[bytes];
			// A single read may return fewer than bytes even when more data remains. bytes 0 gives
			// an empty array, and a negative value is rethrown as AppRuntimeException.
			count = in.read(buffer);
			if (count != -1) {
				baos = new ByteArrayOutputStream();
				baos.write(buffer, 0, count);
				baos.flush();
				data = baos.toByteArray();
			}
		}
		catch (Throwable t) {
			Logger.error(StreamUtils.className, "getData", t.getMessage(), t);
			throw new AppRuntimeException(t.getMessage());
		}
		finally {
			// close streams; the input stream only once it is exhausted
			if (in != null && count == -1) {
				try {
					in.close();
				} catch (Throwable t) {
					Logger.warn(StreamUtils.className, "getData", "error on closing input stream, " + t.toString());
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Throwable t) {
					Logger.warn(StreamUtils.className, "getData", "error on closing output stream, " + t.toString());
				}
			}
		}
		return data;
	}
}
