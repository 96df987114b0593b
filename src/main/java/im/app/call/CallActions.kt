package im.app.call

/** Callbacks the call screen invokes for its controls. */
class CallActions(
    val accept: () -> Unit,
    val acceptAudio: () -> Unit,
    val camera: () -> Unit,
    val switchMedia: (Boolean) -> Unit,
    val minimize: () -> Unit,
)
