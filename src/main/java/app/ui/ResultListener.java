/*
 * Callback pair that receives either a result object or an error message.
 */
package app.ui;

public interface ResultListener {
    void onResult(Object result);

    void onError(String message);
}
