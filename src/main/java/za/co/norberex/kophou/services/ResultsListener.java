/*
 * Callback for an asynchronous call: a result on success, or the error on failure.
 */
package za.co.norberex.kophou.services;

public interface ResultsListener<T> {
    public void onSuccess(T aResult);
    public void onFailure(Throwable error);
}
