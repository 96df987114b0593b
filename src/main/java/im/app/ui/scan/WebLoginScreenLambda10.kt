/*
 * Gives a boolean Compose state's current value as a plain function call, for callers that take a
 * function rather than the state itself.
 */
package im.app.ui.scan

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import im.app.AccountSession
import im.app.ui.group.Fetch
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.InviteCert
import im.core.protocol.ServerGroup
import im.core.sync.GroupResult
import im.data.network.AppApi
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.regex.Matcher
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner

/**
 * Reads the value at call time; when called during composition, the read subscribes that scope to
 * later changes of the state.
 */
fun webLoginScreenLambda10(state: MutableState<Boolean>): Boolean = state.value
