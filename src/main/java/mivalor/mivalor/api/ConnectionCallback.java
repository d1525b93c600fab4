/*
 * Receives a request's result through success or a message through error.
 */
package mivalor.mivalor.api;

public interface ConnectionCallback<R> {
    void success(R object);

    void error(String error);
}
