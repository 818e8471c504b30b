/*
 * Writes byte arrays to one file through a FileOutputStream that is opened on the first write and
 * then kept for later writes. The target path is fixed at construction, and the two-argument
 * constructor also creates the directory first. close releases the stream so that the next write
 * opens a fresh one, and finalize calls close as a last resort.
 */
package app.files;

import app.util.AppRuntimeException;
import app.util.Logger;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class BinaryFileWriter {

  private BufferedWriter writer;
  private OutputStream stream;
  private String tag = BinaryFileWriter.class.getName();
  private boolean closeAfterWrite = false;
  /**
   * Stays false here, so each openStream truncates an existing file at this path instead of adding
   * to it.
   */
  private boolean append = false;
  private String path;

  public BinaryFileWriter(String path) {
    this.path = path;
  }

  /**
   * Joins the resolved directory path and the name without adding a separator, then creates any
   * missing directories so the later open can succeed.
   */
  public BinaryFileWriter(String path, String name) {
    this(StubProvider.getDirectoryPath(path) + name);

    // try to create file path
    new File(StubProvider.getDirectoryPath(path)).mkdirs();
  }

  /**
   * An open failure is logged and rethrown unchecked, so write never proceeds with a null stream.
   */
  private void openStream() {
    try {
      this.stream = new FileOutputStream(this.path, this.append);
    } catch (Exception ex) {
      Logger.logError(this.tag, "openBinaryFile", ex.toString(), ex);
      throw new AppRuntimeException(ex.getMessage());
    }
  }

  /**
   * Closes the writer if one is set, otherwise the stream. Errors are only logged, and the fields
   * are nulled so that a later write reopens.
   */
  public void close() {
    try {
      if (this.writer != null) {
        this.writer.flush();
        this.writer.close();
        this.writer = null;
      } else if (this.stream != null) {
        this.stream.flush();
        this.stream.close();
        this.stream = null;
      }
    } catch (Throwable e) {
      Logger.logMessage(this.tag, "close", e.toString());
    }
  }

  /**
   * Each call flushes right away.
   */
  public void write(byte[] data) {
    if (this.stream == null) {
      this.openStream();
    }

    try {
      this.stream.write(data);
      this.stream.flush();
    } catch (Throwable e) {
      Logger.logError(tag, "saveBinaryFile", "error on saving file: " + this.path + ", " + e.toString(), e);
      throw new AppRuntimeException(e.toString());
    } finally {
      // With closeAfterWrite false, its initial value, the stream stays open so that later writes
      // add to the same file; it is closed here only when closeAfterWrite is set.
      if (this.closeAfterWrite) {
        this.close();
      }
    }
  }

  /**
   * Calls close if the writer was never closed, and does nothing more once the stream is already
   * null.
   */
  @Override
  public void finalize() throws Throwable {
    super.finalize();
    this.close();
  }

}
