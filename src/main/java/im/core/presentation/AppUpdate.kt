/*
 * Turns an update manifest's JSON text into an UpdateManifest, picking a per-ABI installer when
 * one validates, and compares it against this build to decide between no update, an optional one
 * or a forced one. manifestJson writes the top-level fields back out, and decodePending reads a
 * stored install record whose embedded manifest is re-checked through parse. rangeReply classifies
 * the server's answer to a resumed download, and sizeText formats byte counts for display. The
 * only shared state is the immutable Json instance and the hash regex.
 */
package im.core.presentation

import java.net.HttpURLConnection
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** App 自更新的纯逻辑：清单解析、版本判定、断点续传回复分类与大小文案。无 Android API、无 IO。 */
object AppUpdate {

/** 对在线清单做版本判断；190 为本构建的 versionCode。 */
internal fun decide(manifest: UpdateManifest?): UpdateDecision {
    val current = 190L
    if (manifest == null) return UpdateDecision.UpToDate
    // Forced is tested first; since parse caps minVersionCode at versionCode, Forced also implies
    // a newer version (min 195, version 200 gives Forced; min 100, version 200 gives Optional).
    if (current < manifest.minVersionCode) return UpdateDecision.Forced(manifest)
    if (manifest.versionCode > current) return UpdateDecision.Optional(manifest)
    return UpdateDecision.UpToDate
}

private val json = Json { ignoreUnknownKeys = true }
private val hex64 = Regex("^[0-9a-f]{64}$")

/** 严格解析清单 JSON。拒绝畸形、非正整数、非 https 与非 64 位 hex 的 sha256；
 *  `min_version_code` 被限制为不超过 `version_code`。
 *  若 `abis` 中有按 [abis] 顺序首个合法的条目，则以其 url/size/sha256 替换顶层值。 */
internal fun parse(text: String, abis: List<String>): UpdateManifest? {
    val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
    // The isString checks split the two kinds: a quoted "5" yields null from long, and an unquoted
    // 5 yields null from str.
    fun long(key: String): Long? = (root[key] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
    fun str(key: String): String? = (root[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // 顶层必需键
    val versionCode = long("version_code")?.takeIf { it > 0 } ?: return null
    val versionName = str("version_name")?.ifBlank { null } ?: return null
    val fileMin = long("min_version_code")?.takeIf { it >= 0 } ?: return null
    // Example: min_version_code 250 with version_code 200 becomes 200, so an update is forced only
    // while the build is below 200.
    val minVer = minOf(fileMin, versionCode)
    val url = str("url")?.takeIf { it.startsWith("https://") } ?: return null
    val size = long("size")?.takeIf { it > 0 } ?: return null
    // Lowercasing first lets uppercase hex pass and keeps the stored hash lowercase.
    val sha = str("sha256")?.lowercase()?.takeIf { it.matches(hex64) } ?: return null
    // Non-string or blank notes are dropped, the rest trimmed; a missing or non-array notes gives
    // an empty list.
    val notes = (root["notes"] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()?.takeIf { c -> c.isNotEmpty() } }
        ?: emptyList()
    // released_at is optional and unchecked, defaulting to 0.
    val released = long("released_at") ?: 0L

    val base = UpdateManifest(versionCode, versionName, minVer, url, size, sha, released, notes)
    val abisObj = root["abis"] as? JsonObject ?: return base
    // 优先匹配本机 ABI
    for (abi in abis) {
        // An entry failing any check is skipped and the next ABI in order is tried; if none
        // passes, the top-level values stand.
        val entry = abisObj[abi] as? JsonObject ?: continue
        val installerUrl = (entry["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { it.startsWith("https://") } ?: continue
        val installerSize = (entry["size"] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.longOrNull
            ?.takeIf { it > 0 } ?: continue
        val installerSha = (entry["sha256"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.lowercase()?.takeIf { it.matches(hex64) } ?: continue
        return UpdateManifest(
            base.versionCode, base.versionName, base.minVersionCode,
            installerUrl, installerSize, installerSha, base.releasedAt, base.notes,
        )
    }
    return base
}

/** HTTP 206 的 Content-Range：start 须等于续传偏移，end 不得小于 start；
 *  若给出总长（非 *），须等于包大小。 */
private val rangePattern = Pattern.compile(
    "^\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)\\s*$",
    Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
)

/**
 * 对续传下载的 HTTP 回复分类；[resumeFrom] 为续传起始字节偏移，[total] 为包大小。
 */
internal fun rangeReply(code: Int, resumeFrom: Long, total: Long, contentRange: String?): RangeReply = when {
    // 200：服务端忽略 Range，从头下载。
    code == HttpURLConnection.HTTP_OK -> RangeReply.Restart
    // 416：已有部分文件时视为已下载完整。
    resumeFrom > 0L && code == 416 -> RangeReply.Complete

    // 206：Content-Range 的起点与总长须与请求一致，否则丢弃已下载部分。
    resumeFrom > 0L && code == HttpURLConnection.HTTP_PARTIAL -> {
        // A digit run too long for Long makes toLongOrNull null, so the reply becomes Discard; "*"
        // as total gives a null size.
        val span = contentRange?.let { rangePattern.matcher(it) }?.takeIf { it.find() }?.let {
            val start = it.group(1).toLongOrNull() ?: return@let null
            val end = it.group(2).toLongOrNull() ?: return@let null
            if (end < start) return@let null
            val size = it.group(3).toLongOrNull()
            Pair(start, size)
        }
        if (span != null && span.first == resumeFrom && (span.second == null || span.second == total)) {
            RangeReply.Append(resumeFrom)
        } else {
            RangeReply.Discard
        }
    }

    else -> RangeReply.Fail
}

/**
 * 以 B/KB/MB 显示字节数；使用 Locale.ROOT，小数点不随区域变化。
 */
internal fun sizeText(bytes: Long): String = when {
    // 1L shl 20 is 1048576; 1572864 gives "1.5 MB", 1536 rounds half-up to "2 KB", 1023 stays
    // "1023 B".
    bytes >= 1L shl 20 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0)
    bytes >= 1L shl 10 -> String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0)
    else -> "$bytes B"
}

/** 清单的序列化形状，键与 [parse] 读取的顶层键一致。 */
internal fun manifestJson(m: UpdateManifest): JsonObject = buildJsonObject {
    // The abis object is not written, so parsing this output keeps the already chosen url, size
    // and sha256.
    put("version_code", m.versionCode)
    put("version_name", m.versionName)
    put("min_version_code", m.minVersionCode)
    put("url", m.url)
    put("size", m.size)
    put("sha256", m.sha256)
    put("released_at", m.releasedAt)
    putJsonArray("notes") { m.notes.forEach { add(JsonPrimitive(it as String)) } }
}

/**
 * 读回持久化的待安装记录；任一字段缺失或类型不符即返回 null。
 */
internal fun decodePending(s: String?): PendingInstall? {
    if (s == null) return null
    val root = runCatching { json.parseToJsonElement(s) as? JsonObject }.getOrNull() ?: return null
    // The manifest is re-serialized and run through parse with no ABIs, so it must pass every
    // top-level check again and its stored url is kept.
    val manifest = (root["manifest"] as? JsonObject)?.toString()?.let { parse(it, emptyList()) } ?: return null
    // forced and awaiting_permission must be JSON booleans; the string "true" is rejected.
    val forced = (root["forced"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: return null
    val file = (root["file"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() } ?: return null
    val awaiting = (root["awaiting_permission"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
        ?: return null
    return PendingInstall(manifest, forced, file, awaiting)
}
}
