/*
 * getValue never returns; throwing a null reference raises NullPointerException.
 */
package app.util;

public final class StubProvider {
    public int getValue() {
        throw (RuntimeException)null;
    }
}
