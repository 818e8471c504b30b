/*
 * Loads a whole file from a path fixed at construction, either as raw bytes through
 * StreamUtils.readAll or as text decoded with ISO-8859-1. Both methods log any failure, rethrow it
 * as AppRuntimeException, and close their stream in a finally block that logs but swallows close
 * errors.
 */
package app.files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import app.util.AppRuntimeException;
import app.util.Logger;

/**
 * Reads bytes or characters of text in a file.
 */
public final class FileLoader {
	private String className, charset, path;

	public FileLoader(String path) {
		this.className = FileLoader.class.getName();
		// Never changed afterwards, so readText maps each byte to exactly one char.
		this.charset = "ISO-8859-1";
		this.path = path;
	}

	/**
	 * Reads bytes from a file.<br/><br/>
	 * 
	 * @return array of bytes read from the file
	 */
	public byte[] readBytes() {
		FileInputStream in = null;
		byte[] data = null;
		try {
			in = new FileInputStream(this.path);
			// readAll closes in itself, so the finally block below closes an already closed
			// stream.
			data = StreamUtils.readAll(in);
		}
		catch (Throwable t) {
			Logger.error(this.className, "readBinaryFile", this.path, t);
			throw new AppRuntimeException("error on reading file: " + this.path);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
					Logger.warn(this.className, "readBinaryFile", "error on closing input stream, " + t.toString());
				}
			}
		}
		return data;
	}

	/**
	 * Reads text in a file.<br/><br/>
	 * 
	 * @return a string of text read from the file
	 */
	public String readText() {
		char[] chars = new char[4096];

		BufferedReader reader = null;
		String text = null;

		try {
			File file = new File(this.path);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), this.charset));

			StringBuilder builder = new StringBuilder(0);
			int count = 0;

			// A read may fill only part of the buffer, so only the first count chars are kept; a
			// 5000-char file yields counts 4096, then 904.
			while ((count = reader.read(chars, 0, 4096)) != -1) {
				String s = new String(chars);
				builder.append(s.substring(0, count));
				chars = new char[4096];
			}

			text = builder.toString();
		}
		catch (Throwable t) {
			Logger.error(this.className, "readTextFile", t.toString(), t);
			throw new AppRuntimeException("error on reading file: " + this.path);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Logger.warn(this.className, "readTextFile", e.toString());
				}
			}
		}
		return text;
	}
}
