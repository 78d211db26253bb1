/*
 * Receives HttpTask's reply text, or its error text, on the main thread.
 */
package tasks;

public interface TaskCallback {
    void onResponse(String response);
}
