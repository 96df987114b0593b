/*
 * Acts as a SavedStateRegistryOwner by exposing its own LifecycleRegistry and the registry held in
 * the opened field of a PushSwitch built around this owner.
 */
package im.app.call;

import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import im.app.push.PushSwitch;

public final class FloatOwner implements SavedStateRegistryOwner {
    public final LifecycleRegistry registry = new LifecycleRegistry(this);
    /**
     * Declared after registry, so the lifecycle already exists when PushSwitch receives this.
     */
    public final PushSwitch saved = new PushSwitch(this);

    @Override
    public final LifecycleRegistry getLifecycle() {
        return this.registry;
    }

    @Override
    public final SavedStateRegistry getSavedStateRegistry() {
        return (SavedStateRegistry) this.saved.opened;
    }
}
