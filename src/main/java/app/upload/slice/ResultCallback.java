/*
 * Each upload step reports either a result or a numeric code with a message.
 */
package app.upload.slice;

/**
 * Result of one step of the sliced upload.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onError(int code, String message);
}
