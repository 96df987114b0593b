/*
 * Sets state to the result of converting a file for preview. A local file without a URL fails at
 * once, and a drive file is addressed by node and version. On the first attempt, a cached local
 * preview is shown right away and is replaced only by a conversion whose address differs.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import im.app.AccountSession
import im.app.media.MediaFiles
import im.core.presentation.ConvertError
import im.core.presentation.FilePreviews
import im.core.protocol.FileContent

internal suspend fun convertPreview(
    args: FilePreviewArgs,
    content: FileContent,
    session: AccountSession,
    files: MediaFiles,
    name: String,
    mime: String,
    state: MutableState<Any?>,
    convertAttempt: MutableIntState
) {
    val local = args.isLocal
    var url = content.url
    if (local && url.isEmpty()) {
        val local = localFile(args, files, name, content)
        state.value = if (local != null) {
            Convert.Failed(ConvertError("暂不支持预览此文件，可用其他应用打开", true))
        } else {
            Convert.Failed(ConvertError("文件已被删除或移动", false))
        }
        return
    }
    if (args.isDrive) {
        // driveVersion 5 gives the address drive:node:5, while 0 or less gives drive:node:cur.
        val version = if (args.driveVersion > 0) args.driveVersion else "cur"
        url = "drive:${args.driveNode}:$version"
    }
    var ready: Convert.Ready? = null
    // The cached preview is tried only when convertAttempt is 0, so a retry always shows Working
    // and converts from scratch.
    if (convertAttempt.intValue == 0) {
        ready = localPreview(session, files, url, name)
    }
    state.value = ready ?: Convert.Working
    // Progress is only reported while nothing is shown yet.
    var loading = if (ready == null) convertProgressListener(state) else null
    val converted = if (args.isDrive) {
        runConvert(session, files, url, "drive:${args.driveNode}", FilePreviews.convertName(name, mime), name, args, loading ?: { _, _ -> })
    } else if (ready != null) {
        runConvert(session, files, url, content.url, FilePreviews.convertName(name, mime), name, null) { _, _ -> }
    } else if (knownExpired(args, content, session)) {
        Convert.Expired(true)
    } else {
        runConvert(session, files, url, content.url, FilePreviews.convertName(name, mime), name, null, loading ?: { _, _ -> })
    }
    if (ready != null) {
        // Over a cached preview, a failed or expired conversion leaves the cached one on screen.
        if (converted is Convert.Ready && converted.address != ready.address) {
            state.value = converted
        }
    } else if (converted is Convert.Expired) {
        // When a local copy of the file can be found, an expired link is shown as Failed instead
        // of Expired.
        state.value = if (localFile(args, files, name, content) != null) {
            Convert.Failed(ConvertError("暂不支持预览此文件，可用其他应用打开", true))
        } else {
            converted
        }
    } else {
        state.value = converted
    }
}
