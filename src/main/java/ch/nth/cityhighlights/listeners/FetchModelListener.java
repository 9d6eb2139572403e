/*
 * Callback reporting either that no model exists or a model file.
 */
package ch.nth.cityhighlights.listeners;

import java.io.File;

public interface FetchModelListener {
    void onModelNotAvailable();

    void onModelAvailable(File file);
}
