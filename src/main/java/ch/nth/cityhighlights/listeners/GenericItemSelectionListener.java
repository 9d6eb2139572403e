/*
 * Callback receiving one selected item of any type as Object.
 */
package ch.nth.cityhighlights.listeners;

public interface GenericItemSelectionListener {
    void onSelectedObject(Object item);
}
