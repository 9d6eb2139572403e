/*
 * Callback with two outcomes for a request: success or error.
 */
package ch.nth.cityhighlights.listeners;

public interface GenericResponseListener {
    void onSuccess();

    void onError();
}
