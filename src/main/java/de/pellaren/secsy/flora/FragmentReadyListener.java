/*
 * Lets a camera fragment report that its setup finished or failed.
 */
package de.pellaren.secsy.flora;

import javax.annotation.Nullable;

public interface FragmentReadyListener {

    public void fragmentReady();

    public void fragmentInitError(@Nullable String err);

}
