/*
 * Base fragment whose subclasses must handle text messages through onMessage.
 */
package ch.nth.cityhighlights.fragments.base;

public abstract class BaseMessageFragment extends BaseFragment {
    public abstract void onMessage(String message);
}
