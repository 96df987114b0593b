/*
 * Turns an activity result or an album Uri into a VideoPickResult, completes the request's
 * deferred result with it, then always calls function.
 */
package im.app.ui.container

import android.net.Uri
import androidx.activity.result.ActivityResult

// kind 0：拍摄/挑选的 Activity 结果；其他：相册挑选返回的 Uri。
class VideoPickResultCallback(private val request: VideoPickRequest, private val function: () -> Unit, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(input: Any?) {
    when (kind) {
         0 -> {
            input as ActivityResult
            val output = request.output?.first
            val result = request.result
            when {
                // A non-OK result deletes the prepared output file and completes with null.
                input.resultCode != android.app.Activity.RESULT_OK ->
                    { output?.delete(); result.complete(null); function() }
                // A non-empty output file means the camera wrote the video; an empty one falls
                // through to the data Uri check.
                output != null && output.length() > 0L ->
                    { result.complete(VideoPickResult.Captured(output)); function() }
                input.data?.data != null -> { output?.delete(); result.complete(VideoPickResult.Picked(input.data!!.data!!)); function() }
                else -> { output?.delete(); result.complete(null); function() }
            }
        }
         else -> {
            // A null Uri from the album completes with null rather than Picked.
            input as Uri?
        val result = input?.let { VideoPickResult.Picked(it) }
        request.result.complete(result)
        function()
        }
        }
    }
}
