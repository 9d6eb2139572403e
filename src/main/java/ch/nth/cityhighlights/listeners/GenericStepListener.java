/*
 * Callback reporting progress as the current step out of a total.
 */
package ch.nth.cityhighlights.listeners;

public interface GenericStepListener {
    void onStepReceived(int step, int totalSteps);
}
