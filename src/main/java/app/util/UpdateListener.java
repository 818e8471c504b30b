/*
 * Callback interface whose single method receives the object that sent the update.
 */
package app.util;

public interface UpdateListener {
    void update(Object sender);
}
