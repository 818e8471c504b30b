/*
 * Copies an input stream to an output stream by reading fixed-size chunks into one large block and
 * writing that block each time it fills, then writing the partial rest at the end. When a
 * StreamHandler is given, no copying happens and the handler's handle method is called instead,
 * including in place of each close. Read or write failures are logged and rethrown unchecked,
 * while close failures are only logged.
 */
package app.files;

import app.util.AppRuntimeException;
import app.util.Logger;
import app.util.StreamHandler;
import app.util.UpdateListener;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {

  private static String tag = "c.a.b.i";
  /**
   * Each read asks for up to 100000 bytes, and output is written in blocks of 10000000 bytes.
   */
  private static int bufferSize = 100000;
  private static int bufferLimit = 10000000;

  /**
   * Always closes both streams afterwards.
   */
  public static void copy(InputStream input, OutputStream output, UpdateListener progressSetter) {
    copyStreams(input, output, true, null, progressSetter);
  }

  /**
   * copies all bytes from input to output, or hands the work to the given handler if there is one.
   *
   * @param input          stream to read from
   * @param output         stream to write to
   * @param closeStreams   close streams after copying, or not?
   * @param progress       handler used instead of copying and closing, may be null
   * @param progressSetter setter for updating an indicator
   */
  public static void copyStreams(InputStream input, OutputStream output, boolean closeStreams, StreamHandler progress, UpdateListener progressSetter) {
    // With a handler, the copy loop is skipped; the 10 MB block below is still allocated.
    boolean paused = progress != null;
    try {
      byte[] totalBuffer = new byte[bufferLimit];
      if (!paused) {
        int total = 0;
        int overhead = 0;
        int read = 0;
        while (read != -1) {
          byte[] buffer = new byte[bufferSize];
          read = input.read(buffer);
          if (read == -1) {
            break;
          }
          if (progressSetter != null) { // update progress set via listener
            progressSetter.update(read);
          }
          total += read;
          int count = 0;
          // Splits a chunk that would overflow the block: with total at 9,950,000 and a read of
          // 100,000, total becomes 10,050,000, so count = 100,000 − 50,000 = 50,000 fills the
          // block exactly.
          if (total > bufferLimit) {
            count = read - (total - bufferLimit);
          } else {
            count = read;
          }
          for (int i = 0; i < count; i++) {
            totalBuffer[i + overhead] = buffer[i];
          }
          overhead += count;

          if (total >= bufferLimit) {
            output.write(totalBuffer);
            output.flush();
            totalBuffer = new byte[bufferLimit];
            overhead = 0;
            // The 50,000 bytes left over from the split chunk start the next block, and total
            // restarts at that amount.
            if (count != read) {
              for (int position = count; position < read; position++) {
                totalBuffer[overhead] = buffer[position];
                overhead++;
              }
              total = overhead;
            } else {
              total = 0;
            }
          }
        }
        // Copies only the filled part so that the zero tail of the block is not written.
        if (overhead != 0) {
          byte[] rest = new byte[overhead];
          for (int i = 0; i < overhead; i++) {
            rest[i] = totalBuffer[i];
          }
          output.write(rest);
        }
        output.flush();
      } else {
        progress.handle();
      }
    } catch (Throwable current) {
      Logger.logException(StreamCopier.tag, "setData", current);
      throw new AppRuntimeException(current.getMessage());
    } finally {
      // With a handler and closeStreams set, handle runs once more for each non-null stream, so up
      // to three calls in total.
      if (closeStreams) {
        if (input != null) {
          try {
            if (!paused) {
              input.close();
            } else {
              progress.handle();
            }
          } catch (Throwable t) {
            Logger.logMessage(StreamCopier.tag, "saveData", "error on closing input stream, " + t.toString());
          }
        }
        if (output != null) {
          try {
            if (!paused) {
              output.close();
            } else {
              progress.handle();
            }
          } catch (Throwable t) {
            Logger.logMessage(StreamCopier.tag, "saveData", "error on closing output stream, " + t.toString());
          }
        }
      }
    }
  }

}
