/*
 * Holds a wake lock while an observed lifecycle is at least STARTED and releases it otherwise. set
 * acts only when the requested value differs from held, so acquires and releases alternate.
 */
package im.app.call;

import android.os.PowerManager;

import androidx.lifecycle.Lifecycle$Event;
import androidx.lifecycle.Lifecycle$State;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.huawei.hmf.tasks.a.j$d;

import kotlin.ResultKt;

public final class ProximityHold implements LifecycleEventObserver {
    public boolean held;
    public LifecycleRegistry lifecycle;
    public final j$d lock;

    public ProximityHold(j$d wakeLockHolder) {
        this.lock = wakeLockHolder;
    }

    /**
     * Example: ON_START and ON_PAUSE both target STARTED, so the lock stays held, while ON_STOP
     * targets CREATED and releases it.
     */
    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner owner, Lifecycle$Event event) {
        set(event.getTargetState().compareTo(Lifecycle$State.STARTED) >= 0);
    }

    /**
     * Each call reads lock.a again and casts it to PowerManager.WakeLock.
     */
    public final void set(boolean held) {
        if (held == this.held) {
            return;
        }
        // Set before the lock call, so held changes even if acquire or release throws; such errors
        // go to createFailure and the result is dropped.
        this.held = held;
        PowerManager.WakeLock lock = (PowerManager.WakeLock) this.lock.a;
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
}
