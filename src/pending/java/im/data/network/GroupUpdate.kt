/*
 * Builds the body of a group update (name and notice) and reads optional JSON strings.
 */
package im.data.network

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
 * Returns null when the key is missing, the value isn't a primitive, or it is a non-string
 * primitive such as a number.
 */
internal fun str(name: String, obj: JsonObject): String? = (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

suspend fun AppApi.update(groupId: Long, name: String? = null, notice: String? = null) =
    http.put("/groups/$groupId", buildJsonObject {
        // Null arguments are left out, so the body carries only the fields being changed.
        name?.let { put("name", it) }
        notice?.let { put("notice", it) }
    }, ServerGroup.serializer())
