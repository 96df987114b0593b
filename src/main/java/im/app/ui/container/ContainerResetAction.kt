/*
 * Returns a closure that, picked by classId, clears one dialog or picker field on the controller,
 * reloads, emits the nav button event, or reads or sets the loading phase. Only classId 14 yields
 * a Boolean; every other branch yields Unit.
 */
package im.app.ui.container

/** Builds the container action selected by [classId]; classId 14 reports whether the page is loading. */
fun ContainerResetAction(controller: ContainerController, classId: Int): () -> Any = fun(): Any {
    when (classId) {
        0 -> controller.modal = null
        1 -> controller.preview = null
        2 -> controller.location = null
        3 -> controller.contactPicker = null
        4 -> controller.orgMemberPicker = null
        5 -> controller.onReload()
        6 -> controller.conversationPicker = null
        7 -> controller.shareConfirm = null
        8 -> controller.imagePick = null
        9 -> controller.videoSource = null
        10 -> controller.videoPick = null
        11 -> controller.scan = null
        // classIds 12 and 13 both emit the same event.
        12 -> controller.emit("navRightButtonClick")
        13 -> controller.emit("navRightButtonClick")
        // This return leaves the anonymous function, so the closure gives true only while the
        // phase is Loading.
        14 -> return controller.phase == Phase.Loading
        else -> controller.phase = Phase.Loaded
    }
    // Any classId outside 0 to 14, for example 15 or -1, has just set the phase to Loaded.
    return Unit
}
