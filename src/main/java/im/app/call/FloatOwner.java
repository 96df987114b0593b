/*
 * Acts as a SavedStateRegistryOwner by exposing its own LifecycleRegistry and the registry of a
 * SavedStateRegistryController built around this owner.
 */
package im.app.call;

import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import androidx.savedstate.SavedStateRegistryController;

public final class FloatOwner implements SavedStateRegistryOwner {
    public final LifecycleRegistry registry = new LifecycleRegistry(this);
    /**
     * Declared after registry, so the lifecycle already exists when the controller receives this.
     */
    public final SavedStateRegistryController saved = SavedStateRegistryController.create(this);

    @Override
    public final LifecycleRegistry getLifecycle() {
        return this.registry;
    }

    @Override
    public final SavedStateRegistry getSavedStateRegistry() {
        return this.saved.getSavedStateRegistry();
    }
}
