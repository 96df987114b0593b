/*
 * Holds a wake lock while an observed lifecycle is at least STARTED and releases it otherwise. set
 * acts only when the requested value differs from held, so acquires and releases alternate.
 */
package im.app.call;

import android.os.PowerManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import kotlin.ResultKt;

public final class ProximityHold implements LifecycleEventObserver {
    public boolean held;
    public LifecycleRegistry lifecycle;
    public final PowerManager.WakeLock lock;

    public ProximityHold(PowerManager.WakeLock wakeLockHolder) {
        this.lock = wakeLockHolder;
    }

    /**
     * Example: ON_START and ON_PAUSE both target STARTED, so the lock stays held, while ON_STOP
     * targets CREATED and releases it.
     */
    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        set(event.getTargetState().compareTo(Lifecycle.State.STARTED) >= 0);
    }

    /**
     * Acquires or releases the proximity wake lock.
     */
    public final void set(boolean held) {
        if (held == this.held) {
            return;
        }
        // Set before the lock call, so held changes even if acquire or release throws; such errors
        // go to createFailure and the result is dropped.
        this.held = held;
        PowerManager.WakeLock lock = this.lock;
        if (held) {
            try {
                lock.acquire();
                return;
            } catch (Throwable e) {
                ResultKt.createFailure(e);
                return;
            }
        }
        try {
            lock.release(1);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    /** Stops observing the lifecycle and lets the wake lock go. */
    public final void release() {
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }
        set(false);
    }
}
