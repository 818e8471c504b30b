package app.util;

/**
 * Takes over from StreamCopier.copyStreams: when one is given, nothing is copied and handle() runs
 * in place of the copy and of closing each stream.
 */
public interface StreamHandler {

    void handle();
}
