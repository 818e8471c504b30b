/*
 * Base for callbacks that receive a status code and an untyped result.
 */
package app.ui;

public abstract class ResultCallback {

    public abstract void onResult(int status, Object result);

} // ResultCallback
