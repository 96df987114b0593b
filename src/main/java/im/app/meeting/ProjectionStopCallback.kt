/*
 * Passes the system's projection stop to the manager, bound to one MediaProjection instance.
 */
package im.app.meeting

import android.media.projection.MediaProjection

/**
 * Stops the share through [MeetingManager.stopShare] when the system ends the screen projection.
 */
class ProjectionStopCallback(
    private val manager: MeetingManager,
    private val projection: MediaProjection,
) : MediaProjection.Callback() {
    /**
     * The check uses reference identity, so only this exact projection object counts.
     */
    override fun onStop() {
        // Ignore callbacks from a projection that is no longer the current one.
        if (manager.projection === projection) manager.stopShare()
    }
}
