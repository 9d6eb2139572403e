/*
 * Callback with two outcomes for a fragment replacement: continue or cancel.
 */
package ch.nth.cityhighlights.listeners;

public interface FragmentReplaceListener {
    void onContinue();

    void onCancel();
}
