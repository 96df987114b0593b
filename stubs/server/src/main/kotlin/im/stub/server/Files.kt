// Server stand-in: object storage it serves itself (presigned PUT/GET, multipart with ETags, instant upload by sha256, signing, preview conversion), files and the cloud drive, plus the raw pages (captcha ticket, update manifest, mini-app page).
package im.stub.server

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject

/**
 * Holds uploaded objects and a cloud drive in memory and answers the storage, file and drive
 * routes from them. Storage URLs carry an HMAC-SHA256 signature over path and expiry, which
 * storage() checks first. A PUT then writes an object once, a part PUT keeps bytes with an MD5
 * ETag, and a GET serves bytes; multipartComplete joins the parts in part-number order after
 * matching ETags. Drive access is the highest role held by any of the user's subjects (the user,
 * the tenant, or a department and its ancestors), taken from the space's members or the ACL of the
 * node and its ancestors. Deleting marks a whole subtree as trashed, and once() replays the stored
 * answer for a repeated client_req_id from the same user and path.
 */
class Obj(val key: String, val name: String, val mime: String, val owner: Long, val kind: String) {
    var bytes: ByteArray? = null
    var sha256 = ""
    val createdAt = now()
    val size get() = bytes?.size?.toLong() ?: 0L
}

class Multipart(val id: String, val key: String) {
    val parts = HashMap<Int, Pair<ByteArray, String>>()
}

class Space(val id: Long, val kind: Int, val name: String, val rootId: Long, val tenantId: Long, val ownerId: Long) { // kind 1 personal, 2 team, 4 knowledge base, 5 company
    val members = LinkedHashMap<Pair<Int, Long>, Pair<Int, Long>>() // (subject type, id) -> role, granted by
    var quota = 10L * 1024 * 1024 * 1024
}

class Node(val id: Long, var spaceId: Long, var parentId: Long, val kind: Int, var name: String, val createdBy: Long) { // kind 1 folder, 2 file
    var updatedBy = createdBy
    val createdAt = now()
    var updatedAt = now()
    var trashedBy = 0L
    var trashedAt = 0L
    var originalPath = ""
    val versions = ArrayList<Triple<Long, String, Long>>() // version id, object key, created by
    var versionId = 0L
    val acl = LinkedHashMap<Pair<Int, Long>, Pair<Int, Long>>()
}

class Files(private val s: Store) {
    val objects = LinkedHashMap<String, Obj>()
    val uploads = HashMap<String, Multipart>()
    val previews = HashMap<String, Pair<Long, String>>() // source key -> ready at, preview key
    val spaces = LinkedHashMap<Long, Space>()
    val nodes = LinkedHashMap<Long, Node>()
    val changes = ArrayList<JsonObject>()
    val holds = HashMap<Long, Pair<Long, Long>>() // hold -> user, expires
    val reqs = HashMap<String, Any?>() // client_req_id -> answer already given
    val touched = HashMap<Long, LinkedHashMap<Long, Long>>() // user -> node -> last opened or uploaded
    val release = ArrayList<JsonObject>()
    private val apk = HashMap<String, ByteArray>()
    private val key = SecretKeySpec(s.token("oss").toByteArray(), "HmacSHA256")
    val partSize = 4L * 1024 * 1024

    fun base() = s.server.url + "/oss/"
    fun fileUrl(k: String) = base() + "f/" + k
    fun sign(path: String, exp: Long): String = Mac.getInstance("HmacSHA256").run { init(key); doFinal("$path|$exp".toByteArray()) }
        .joinToString("") { "%02x".format(it) }
    fun signed(path: String, ttl: Long = 3600_000L): Pair<String, Long> {
        val exp = now() + ttl
        return "${s.server.url}$path?exp=$exp&sig=${sign(path, exp)}" to exp
    }

    fun keyOf(url: String): String? = url.substringBefore('?').takeIf { it.startsWith(base() + "f/") }?.removePrefix(base() + "f/")
        ?: url.takeIf { objects.containsKey(it) }

    fun newObject(owner: Long, kind: String, name: String, mime: String): Obj {
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(60).ifEmpty { "file" }
        return Obj("${kind.ifEmpty { "file" }}/${s.id()}/$safe", name, mime, owner, kind).also { objects[it.key] = it }
    }

    fun put(o: Obj, bytes: ByteArray) {
        o.bytes = bytes
        o.sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    fun recognize(kind: Int, fileKey: String): JsonObject {
        val o = objects[keyOf(fileKey) ?: fileKey]?.takeIf { it.bytes != null } ?: throw ApiError(6003, "文件已过期")
        val name = o.name.substringBeforeLast('.')
        val code = o.sha256.take(18).uppercase()
        return if (kind == 2) o("kind" to 2, "name" to name, "id_no" to code) else o("kind" to 1, "name" to name, "credit_code" to code, "legal_person" to name)
    }

    fun seed() {
        val data = "stand-in apk 1.5.163".toByteArray()
        apk["app-1.5.163.apk"] = data
        val sha = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
        release += o("version_code" to 191, "version_name" to "1.5.163", "min_version_code" to 0,
            "url" to s.server.tlsUrl + "/download/android/app-1.5.163.apk", "size" to data.size, "sha256" to sha,
            "released_at" to now(), "notes" to listOf("修复已知问题"), "forced" to false)
        for (t in s.tenants.values.filter { it.kind == 1 }) {
            val sp = space(5, t.name + "公共空间", t.id, 0)
            sp.members[-1 to t.id] = 3 to 0L
            s.tenantUsers(t.id).filter { it.orgAdmin == 1 }.forEach { sp.members[1 to it.id] = 5 to 0L }
        }
    }

    fun space(kind: Int, name: String, tenantId: Long, owner: Long): Space {
        val spaceId = s.id()
        val root = Node(s.id(), spaceId, 0, 1, name, owner).also { nodes[it.id] = it }
        val sp = Space(spaceId, kind, name, root.id, tenantId, owner)
        spaces[sp.id] = sp
        return sp
    }

    fun personal(u: User): Space = spaces.values.firstOrNull { it.kind == 1 && it.ownerId == u.id }
        ?: space(1, "我的文件", u.tenantId, u.id).also { it.members[1 to u.id] = 5 to u.id }

    private fun subjects(u: User) = listOf(1 to u.id, -1 to u.tenantId) + u.deptIds.flatMap { d ->
        generateSequence(d) { s.depts[it]?.parentId?.takeIf { p -> p != 0L } }.map { 2 to it }.toList()
    }

    fun spaceRole(sp: Space, u: User): Int = if (sp.kind != 1 && sp.tenantId != u.tenantId) 0
        else subjects(u).maxOfOrNull { sp.members[it]?.first ?: 0 } ?: 0

    fun role(n: Node, u: User): Int {
        val sp = spaces[n.spaceId] ?: return 0
        var r = spaceRole(sp, u)
        var x: Node? = n
        val subj = subjects(u)
        while (x != null) { r = maxOf(r, subj.maxOfOrNull { x!!.acl[it]?.first ?: 0 } ?: 0); x = nodes[x.parentId] }
        return r
    }

    fun node(id: Long, u: User, min: Int = 1): Node {
        val n = nodes[id]?.takeIf { it.trashedAt == 0L || min >= 5 } ?: throw ApiError(19001, "文件不存在或没有权限")
        if (role(n, u) < min) throw ApiError(19002, "没有权限")
        return n
    }

    fun obj(n: Node) = n.versions.firstOrNull { it.first == n.versionId }?.let { objects[it.second] }

    fun size(n: Node): Long = if (n.kind == 2) obj(n)?.size ?: 0 else 0

    fun wire(n: Node, u: User): JsonObject {
        val o = obj(n)
        val granted = n.acl[1 to u.id]?.second ?: 0L
        return o("node_id" to n.id, "space_id" to n.spaceId, "parent_id" to n.parentId, "kind" to n.kind, "name" to n.name, "size" to size(n),
            "mime" to (o?.mime ?: ""), "version_id" to n.versionId, "created_by" to n.createdBy, "updated_by" to n.updatedBy,
            "created_at" to n.createdAt, "updated_at" to n.updatedAt, "role" to role(n, u), "granted_by" to granted, "trashed_by" to n.trashedBy,
            "trashed_at" to n.trashedAt, "original_path" to n.originalPath)
    }

    fun spaceWire(sp: Space, u: User) = o("space_id" to sp.id, "kind" to sp.kind, "name" to sp.name, "root_id" to sp.rootId, "role" to spaceRole(sp, u),
        "quota" to sp.quota, "used" to nodes.values.filter { it.spaceId == sp.id }.sumOf { size(it) }, "status" to 1)

    fun path(n: Node): List<Node> = generateSequence(nodes[n.parentId]) { nodes[it.parentId] }.toList().reversed()

    fun children(parent: Long) = nodes.values.filter { it.parentId == parent && it.trashedAt == 0L }

    fun touch(n: Node, uid: Long) { touched.getOrPut(uid) { LinkedHashMap() }[n.id] = now() }

    fun log(op: String, n: Node, uid: Long) { changes += o("op" to op, "node_id" to n.id, "name" to n.name, "user_id" to uid, "at" to now()) }

    fun uniqueName(parent: Long, name: String, except: Long = 0): String {
        val taken = children(parent).filter { it.id != except }.map { it.name }.toSet()
        if (name !in taken) return name
        val stem = name.substringBeforeLast('.'); val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        return generateSequence(1) { it + 1 }.map { "$stem($it)$ext" }.first { it !in taken }
    }

    fun addFile(parent: Node, name: String, o: Obj, u: User, onConflict: String): Node {
        val existing = children(parent.id).firstOrNull { it.name == name }
        if (existing != null && onConflict.isEmpty()) throw ApiError(19006, "已有同名文件", o("conflict_node_id" to existing.id))
        if (existing != null && onConflict == "version" && existing.kind == 2) {
            val v = s.id(); existing.versions += Triple(v, o.key, u.id); existing.versionId = v
            existing.updatedBy = u.id; existing.updatedAt = now(); log("update", existing, u.id); touch(existing, u.id)
            return existing
        }
        val n = Node(s.id(), parent.spaceId, parent.id, 2, if (existing != null) uniqueName(parent.id, name) else name, u.id)
        val v = s.id(); n.versions += Triple(v, o.key, u.id); n.versionId = v
        nodes[n.id] = n
        log("create", n, u.id); touch(n, u.id)
        return n
    }

    fun copyTree(src: Node, target: Node, u: User): Node {
        val n = Node(s.id(), target.spaceId, target.id, src.kind, uniqueName(target.id, src.name), u.id)
        obj(src)?.let { val v = s.id(); n.versions += Triple(v, it.key, u.id); n.versionId = v }
        nodes[n.id] = n
        children(src.id).forEach { copyTree(it, n, u) }
        return n
    }

    fun subtree(n: Node): List<Node> = listOf(n) + nodes.values.filter { it.parentId == n.id }.flatMap { subtree(it) }

    /** A preview of [o]: images and PDFs as they are, text and office files converted to an HTML page (ready a moment later). */
    fun preview(o: Obj): JsonObject {
        val ext = o.name.substringAfterLast('.', "").lowercase()
        val kind = when {
            o.mime.startsWith("image/") -> "image"; ext == "pdf" -> "pdf"; o.mime.startsWith("video/") -> "video"
            o.mime.startsWith("audio/") -> "audio"; ext in setOf("txt", "md", "log", "csv", "json") -> "text"; else -> "html"
        }
        if (kind != "html") return signedFile(o).let { (url, exp) -> o("status" to "ready", "kind" to kind, "signed_url" to url, "expires_at" to exp) }
        val (readyAt, pk) = previews.getOrPut(o.key) {
            val p = newObject(o.owner, "preview", o.name + ".html", "text/html")
            val text = o.bytes?.decodeToString()?.filter { it == '\n' || it >= ' ' }?.take(20_000) ?: ""
            put(p, ("<html><head><meta charset=\"utf-8\"><title>${esc(o.name)}</title></head><body><h3>${esc(o.name)}</h3>" +
                "<p>${o.size} bytes</p><pre>${esc(text)}</pre></body></html>").toByteArray())
            (now() + 1000) to p.key
        }
        if (now() < readyAt) return o("status" to "converting", "kind" to "html", "signed_url" to "", "expires_at" to 0)
        val (url, exp) = signedFile(objects.getValue(pk))
        return o("status" to "ready", "kind" to "html", "signed_url" to url, "expires_at" to exp)
    }

    private fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    // read URLs outlive the app's one-hour refresh margin (FileSigner), so its cache holds them
    fun signedFile(o: Obj) = signed("/oss/f/" + o.key, 6 * 3600_000L)

    /** Object storage, the captcha ticket, the update manifest and mini-app pages. */
    fun raw(req: Req): Any {
        val path = req.path
        when {
            path.startsWith("/oss/") -> return storage(req)
            path == "/captcha" -> return json(o("ticket" to s.token("stub"), "randstr" to s.token("r"), "app_id" to (req.query["app_id"] ?: "")))
            path == "/download/android/latest.json" -> return json(release.last())
            path == "/download/android/history.json" -> return json(o("releases" to release))
            path.startsWith("/download/android/") -> return apk[path.substringAfterLast('/')]?.let { Raw(200, "application/vnd.android.package-archive", it) }
                ?: throw ApiError(404, "not found")
            path.startsWith("/apps/") -> {
                val app = s.work.apps.values.firstOrNull { it.homepage.endsWith(path.substringBeforeLast('/') + "/") } ?: throw ApiError(404, "not found")
                return Raw(200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>${esc(app.name)}</title></head>" +
                    "<body><h3>${esc(app.name)}</h3><p>${esc(app.description)}</p></body></html>").toByteArray())
            }
        }
        throw ApiError(404, "not found")
    }

    private fun json(o: JsonObject) = Raw(200, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun storage(req: Req): Raw {
        val path = req.path
        val exp = req.query["exp"]?.toLongOrNull() ?: 0
        if (req.query["sig"] != sign(path, exp) || exp < now()) throw ApiError(403, "signature invalid or expired")
        if (path.startsWith("/oss/part/")) {
            val (upload, n) = path.removePrefix("/oss/part/").split('/').let { it[0] to it[1].toInt() }
            val mp = uploads[upload] ?: throw ApiError(404, "upload gone")
            val etag = "\"" + MessageDigest.getInstance("MD5").digest(req.bytes).joinToString("") { "%02x".format(it) } + "\""
            mp.parts[n] = req.bytes to etag
            return Raw(200, "text/plain", ByteArray(0), mapOf("ETag" to etag))
        }
        val k = path.removePrefix("/oss/f/")
        val o = objects[k] ?: throw ApiError(404, "no such object")
        if (req.method == "PUT") {
            if (o.bytes != null) throw ApiError(403, "object already written")
            put(o, req.bytes)
            return Raw(200, "text/plain", ByteArray(0), mapOf("ETag" to "\"${o.sha256.take(32)}\""))
        }
        val bytes = o.bytes ?: throw ApiError(404, "not uploaded")
        val range = req.header("range")?.removePrefix("bytes=")
        if (range != null) {
            val start = range.substringBefore('-').toLongOrNull() ?: 0
            if (start >= bytes.size) return Raw(416, o.mime, ByteArray(0), mapOf("Content-Range" to "bytes */${bytes.size}"))
            val end = range.substringAfter('-').toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
            return Raw(206, o.mime, bytes.copyOfRange(start.toInt(), end.toInt() + 1),
                mapOf("Content-Range" to "bytes $start-$end/${bytes.size}", "Accept-Ranges" to "bytes"))
        }
        return Raw(200, o.mime, bytes, mapOf("Accept-Ranges" to "bytes", "ETag" to "\"${o.sha256.take(32)}\""))
    }

    fun multipartComplete(o: Obj, mp: Multipart, parts: List<JsonObject>) {
        val out = ByteArrayOutputStream()
        for (p in parts.sortedBy { it.int("part_number") ?: 0 }) {
            val (bytes, etag) = mp.parts[p.int("part_number") ?: 0] ?: throw ApiError(6005, "分片缺失")
            if (p.str("etag")?.trim('"') != etag.trim('"')) throw ApiError(6006, "分片校验失败")
            out.write(bytes)
        }
        put(o, out.toByteArray())
        uploads.remove(mp.id)
    }
}

fun Routes.fileRoutes() {
    post("/files/upload-token") {
        val size = body.long("size") ?: 0
        val kind = body.str("kind") ?: "file"
        if (kind == "avatar" && size > 5L * 1024 * 1024) throw ApiError(6000, "图片过大")
        if (size > 2L * 1024 * 1024 * 1024) throw ApiError(6000, "文件过大")
        val o = s.files.newObject(me.id, kind, body.str("name") ?: "file", body.str("mime") ?: "application/octet-stream")
        val (put, _) = s.files.signed("/oss/f/" + o.key)
        val multipart = if (size > 8L * 1024 * 1024) Multipart(s.token("mp"), o.key).also { s.files.uploads[it.id] = it } else null
        o("object_key" to o.key, "upload_url" to put, "method" to "PUT", "headers" to o("Content-Type" to o.mime), "file_url" to s.files.fileUrl(o.key),
            "expires_in" to 3600, "multipart" to multipart?.let { o("upload_id" to it.id, "part_size" to s.files.partSize,
                "part_count" to ((size + s.files.partSize - 1) / s.files.partSize)) })
    }
    post("/files/upload-parts") {
        val mp = s.files.uploads[body.need("upload_id")]?.takeIf { it.key == body.str("object_key") } ?: throw ApiError(6007, "上传已失效")
        o("parts" to body.longs("part_numbers").map { n ->
            o("part_number" to n, "url" to s.files.signed("/oss/part/${mp.id}/$n").first, "method" to "PUT", "headers" to o())
        }, "expires_in" to 3600)
    }
    post("/files/complete") {
        val o = s.files.objects[body.need("object_key")]?.takeIf { it.owner == me.id } ?: throw ApiError(6004, "文件不存在")
        val uploadId = body.str("upload_id")
        if (uploadId != null) {
            val mp = s.files.uploads[uploadId]?.takeIf { it.key == o.key } ?: throw ApiError(6007, "上传已失效")
            s.files.multipartComplete(o, mp, body.arr("parts").mapNotNull { it as? JsonObject })
        }
        if (o.bytes == null) throw ApiError(6004, "文件未上传")
        null
    }
    post("/files/instant") {
        val sha = body.need("sha256").lowercase()
        val hit = s.files.objects.values.firstOrNull { it.sha256 == sha && it.size == (body.long("size") ?: -1) }
            ?: return@post o("hit" to false, "object_key" to "", "file_url" to "")
        val o = s.files.newObject(me.id, body.str("kind") ?: "file", body.str("name") ?: hit.name, body.str("mime") ?: hit.mime)
        s.files.put(o, hit.bytes!!)
        o("hit" to true, "object_key" to o.key, "file_url" to s.files.fileUrl(o.key))
    }
    post("/files/sign") {
        val items = ArrayList<JsonObject>(); val denied = ArrayList<String>(); val expired = ArrayList<String>()
        for (url in body.strs("urls")) {
            val o = s.files.keyOf(url)?.let { s.files.objects[it] }
            when {
                o == null -> denied += url
                o.bytes == null -> expired += url
                else -> s.files.signedFile(o).let { (su, exp) -> items += o("url" to url, "signed_url" to su, "expires_at" to exp) }
            }
        }
        o("items" to items, "denied" to denied, "expired" to expired)
    }
    post("/files/preview") {
        val o = s.files.keyOf(body.need("url"))?.let { s.files.objects[it] }?.takeIf { it.bytes != null } ?: throw ApiError(6003, "文件已过期")
        s.files.preview(o)
    }

    // the drive
    get("/drive/spaces") {
        val personal = s.files.personal(me)
        val visible = s.files.spaces.values.filter { it.kind != 1 && s.files.spaceRole(it, me) > 0 }
        o("personal" to s.files.spaceWire(personal, me), "teams" to visible.filter { it.kind == 2 }.map { s.files.spaceWire(it, me) },
            "tenant" to o("quota" to 100L * 1024 * 1024 * 1024, "used" to s.files.nodes.values.filter { n -> s.files.spaces[n.spaceId]?.tenantId == me.tenantId }.sumOf { s.files.size(it) }),
            "kb" to visible.firstOrNull { it.kind == 4 }?.let { s.files.spaceWire(it, me) }, "corp" to visible.firstOrNull { it.kind == 5 }?.let { s.files.spaceWire(it, me) })
    }
    post("/drive/spaces") {
        val sp = s.files.space(2, body.need("name"), me.tenantId, me.id)
        sp.members[1 to me.id] = 5 to me.id
        s.files.spaceWire(sp, me)
    }
    get("/drive/spaces/{id}/members") {
        val sp = s.files.spaces[p("id")]?.takeIf { s.files.spaceRole(it, me) > 0 } ?: throw ApiError(19001, "空间不存在")
        o("items" to sp.members.map { (k, v) -> o("subject_type" to k.first, "subject_id" to k.second, "role" to v.first, "granted_by" to v.second) })
    }
    put("/drive/spaces/{id}/members") {
        val sp = s.files.spaces[p("id")]?.takeIf { s.files.spaceRole(it, me) >= 5 } ?: throw ApiError(19002, "没有权限")
        sp.members.clear()
        for (g in body.arr("items").mapNotNull { it as? JsonObject }) grantOf(g)?.let { (k, r) -> sp.members[k] = r to me.id }
        if (sp.members.values.none { it.first >= 5 }) sp.members[1 to me.id] = 5 to me.id
        o("items" to sp.members.map { (k, v) -> o("subject_type" to k.first, "subject_id" to k.second, "role" to v.first, "granted_by" to v.second) })
    }
    get("/drive/spaces/{id}/trash") {
        val sp = s.files.spaces[p("id")]?.takeIf { s.files.spaceRole(it, me) > 0 } ?: throw ApiError(19001, "空间不存在")
        val mgr = s.files.spaceRole(sp, me) >= 5
        o("items" to s.files.nodes.values.filter { it.spaceId == sp.id && it.trashedAt > 0 && (mgr || it.trashedBy == me.id) &&
            s.files.nodes[it.parentId]?.trashedAt == 0L }.map { s.files.wire(it, me) }, "next_cursor" to "", "role" to s.files.spaceRole(sp, me))
    }
    post("/drive/trash/restore") { driveBatch(body.longs("node_ids"), 5) { n ->
        s.files.subtree(n).forEach { it.trashedAt = 0; it.trashedBy = 0 }
        if (s.files.nodes[n.parentId]?.trashedAt != 0L) n.parentId = s.files.spaces.getValue(n.spaceId).rootId
        n.name = s.files.uniqueName(n.parentId, n.name, n.id)
        s.files.log("restore", n, me.id); n } }
    post("/drive/trash/purge") {
        val sp = s.files.spaces[body.long("space_id") ?: 0] ?: throw ApiError(19001, "空间不存在")
        val ids = body.longs("node_ids").ifEmpty { s.files.nodes.values.filter { it.spaceId == sp.id && it.trashedAt > 0 }.map { it.id } }
        driveBatch(ids, 5) { n -> s.files.subtree(n).forEach { s.files.nodes.remove(it.id) }; s.files.log("purge", n, me.id); null }
    }
    get("/drive/shared") {
        val mine = s.files.spaces.values.filter { s.files.spaceRole(it, me) > 0 }.map { it.id }.toSet()
        o("items" to s.files.nodes.values.filter { it.spaceId !in mine && it.trashedAt == 0L && it.acl.keys.any { k -> k == 1 to me.id || k == -1 to me.tenantId || (k.first == 2 && k.second in me.deptIds) } }
            .map { s.files.wire(it, me) }, "next_cursor" to "", "role" to 0)
    }
    // files opened or uploaded in the last 7 days, newest first
    get("/drive/recent") {
        val all = s.files.touched[me.id].orEmpty().filterValues { it > now() - 7 * 24 * 3600_000L }.entries.sortedByDescending { it.value }
            .mapNotNull { s.files.nodes[it.key]?.takeIf { n -> n.trashedAt == 0L && s.files.role(n, me) > 0 } }
        val from = q("cursor")?.toIntOrNull() ?: 0
        o("items" to all.drop(from).take(50).map { s.files.wire(it, me) }, "next_cursor" to if (from + 50 < all.size) "${from + 50}" else "", "role" to 0)
    }
    get("/drive/nodes/{id}") { val n = s.files.node(p("id"), me); o("node" to s.files.wire(n, me), "path" to s.files.path(n).map { s.files.wire(it, me) }) }
    get("/drive/nodes/{id}/children") {
        val n = s.files.node(p("id"), me)
        o("items" to s.files.children(n.id).filter { s.files.role(it, me) > 0 }.sortedWith(compareBy({ it.kind }, { it.name })).map { s.files.wire(it, me) },
            "next_cursor" to "", "role" to s.files.role(n, me))
    }
    get("/drive/nodes/{id}/changes") {
        val n = s.files.node(p("id"), me)
        val ids = s.files.subtree(n).map { it.id }.toSet()
        o("items" to s.files.changes.filter { it.long("node_id") in ids }.reversed())
    }
    get("/drive/nodes/{id}/versions") {
        val n = s.files.node(p("id"), me)
        o("items" to n.versions.reversed().map { (v, k, by) -> o("version_id" to v, "size" to (s.files.objects[k]?.size ?: 0), "created_by" to by,
            "created_at" to (s.files.objects[k]?.createdAt ?: 0), "current" to (v == n.versionId)) })
    }
    delete("/drive/nodes/{id}/versions/{vid}") {
        val n = s.files.node(p("id"), me, 4)
        if (p("vid") == n.versionId) throw ApiError(19007, "不能删除当前版本")
        n.versions.removeIf { it.first == p("vid") }
        null
    }
    post("/drive/nodes/{id}/versions/{vid}/restore") {
        val n = s.files.node(p("id"), me, 4)
        val v = n.versions.firstOrNull { it.first == p("vid") } ?: throw ApiError(19001, "版本不存在")
        val nv = s.id(); n.versions += Triple(nv, v.second, me.id); n.versionId = nv
        n.updatedBy = me.id; n.updatedAt = now(); s.files.log("restore_version", n, me.id)
        s.files.wire(n, me)
    }
    get("/drive/nodes/{id}/acl") {
        val n = s.files.node(p("id"), me)
        o("inherited" to s.files.path(n).flatMap { a -> a.acl.map { (k, v) -> o("subject_type" to k.first, "subject_id" to k.second, "role" to v.first,
            "from_node_id" to a.id, "from_name" to a.name) } } + s.files.spaces[n.spaceId]!!.members.map { (k, v) -> o("subject_type" to k.first,
            "subject_id" to k.second, "role" to v.first, "from_node_id" to 0, "from_name" to s.files.spaces[n.spaceId]!!.name) },
            "own" to n.acl.map { (k, v) -> o("subject_type" to k.first, "subject_id" to k.second, "role" to v.first, "granted_by" to v.second) })
    }
    put("/drive/nodes/{id}/acl") {
        val n = s.files.node(p("id"), me, 5)
        n.acl.clear()
        for (g in body.arr("own").mapNotNull { it as? JsonObject }) grantOf(g)?.let { (k, r) -> n.acl[k] = r to me.id }
        s.files.log("share", n, me.id)
        o("inherited" to emptyList<Any>(), "own" to n.acl.map { (k, v) -> o("subject_type" to k.first, "subject_id" to k.second, "role" to v.first, "granted_by" to v.second) })
    }
    post("/drive/folders") {
        once(body.str("client_req_id")) {
            val parent = s.files.node(body.long("parent_id") ?: 0, me, 3)
            val name = body.need("name").trim()
            if (s.files.children(parent.id).any { it.name == name }) throw ApiError(19006, "已有同名文件")
            val n = Node(s.id(), parent.spaceId, parent.id, 1, name, me.id)
            s.files.nodes[n.id] = n
            s.files.log("create", n, me.id)
            s.files.wire(n, me)
        }
    }
    patch("/drive/nodes/{id}") {
        val n = s.files.node(p("id"), me, 3)
        if (n.createdBy != me.id && s.files.role(n, me) < 4) throw ApiError(19002, "没有权限")
        val name = body.need("name").trim()
        if (s.files.children(n.parentId).any { it.name == name && it.id != n.id }) throw ApiError(19006, "已有同名文件")
        n.name = name; n.updatedBy = me.id; n.updatedAt = now()
        s.files.log("rename", n, me.id)
        s.files.wire(n, me)
    }
    post("/drive/nodes/delete") { driveBatch(body.longs("node_ids"), 4) { n ->
        if (n.parentId == 0L) throw ApiError(19008, "不能删除根目录")
        n.originalPath = s.files.path(n).joinToString("/") { it.name }
        s.files.subtree(n).forEach { it.trashedAt = now(); it.trashedBy = me.id }
        s.files.log("delete", n, me.id); null } }
    post("/drive/nodes/move") {
        val target = s.files.node(body.long("target_id") ?: 0, me, 3)
        driveBatch(body.longs("node_ids"), 4) { n ->
            if (s.files.path(target).any { it.id == n.id } || target.id == n.id) throw ApiError(19009, "不能移到自身或其子目录")
            n.parentId = target.id
            n.name = s.files.uniqueName(target.id, n.name, n.id)
            s.files.subtree(n).forEach { it.spaceId = target.spaceId }
            s.files.log("move", n, me.id); n
        }
    }
    post("/drive/nodes/copy") {
        val target = s.files.node(body.long("target_id") ?: 0, me, 3)
        driveBatch(body.longs("node_ids"), 2) { n -> s.files.copyTree(n, target, me).also { s.files.log("copy", it, me.id) } }
    }
    post("/drive/save") {
        once(body.str("client_req_id")) {
            val parent = s.files.node(body.long("parent_id") ?: 0, me, 3)
            val o = s.files.keyOf(body.need("url"))?.let { s.files.objects[it] }?.takeIf { it.bytes != null } ?: throw ApiError(6003, "文件已过期")
            s.files.wire(s.files.addFile(parent, body.str("name") ?: o.name, o, me, "rename"), me)
        }
    }
    post("/drive/nodes/{id}/open") {
        val n = s.files.node(p("id"), me)
        val v = body.long("version_id")?.let { vid -> n.versions.firstOrNull { it.first == vid } } ?: n.versions.firstOrNull { it.first == n.versionId }
        val o = v?.let { s.files.objects[it.second] } ?: throw ApiError(19001, "文件不存在或没有权限")
        s.files.touch(n, me.id)
        val (url, exp) = s.files.signedFile(o)
        o("signed_url" to url, "expires_at" to exp, "allow_download" to (s.files.role(n, me) >= 2), "name" to n.name, "size" to o.size, "mime" to o.mime)
    }
    post("/drive/nodes/{id}/preview") {
        val n = s.files.node(p("id"), me)
        s.files.touch(n, me.id)
        val v = body.long("version_id")?.let { vid -> n.versions.firstOrNull { it.first == vid } } ?: n.versions.firstOrNull { it.first == n.versionId }
        s.files.preview(v?.let { s.files.objects[it.second] } ?: throw ApiError(19001, "文件不存在或没有权限"))
    }
    post("/drive/nodes/{id}/share-card") {
        val n = s.files.node(p("id"), me, 2)
        o("results" to body.longs("cids").map { cid ->
            runCatching {
                val c = s.conv(cid, me.id)
                val card = o("title" to n.name, "summary" to "[云盘] ${n.name}", "native" to o("page" to "drive", "id" to n.id),
                    "fields" to listOf(o("label" to "大小", "value" to s.files.size(n).toString())))
                o("cid" to cid, "ok" to true, "code" to 0, "msg_seq" to s.post(c, me.id, "card", card, clientMsgId = "${body.str("client_req_id")}:$cid").seq)
            }.getOrElse { o("cid" to cid, "ok" to false, "code" to ((it as? ApiError)?.code ?: 1), "msg_seq" to 0) }
        })
    }
    post("/drive/export") {
        val items = ArrayList<JsonObject>(); val denied = ArrayList<JsonObject>()
        for (id in body.longs("node_ids")) {
            val n = runCatching { s.files.node(id, me, 2) }.getOrNull()
            val o = n?.let { s.files.obj(it) }
            when {
                n == null || o == null -> denied += o("node_id" to id, "reason" to "forbidden")
                o.size > 100L * 1024 * 1024 -> denied += o("node_id" to id, "reason" to "too_large")
                else -> {
                    val copy = s.files.newObject(me.id, "file", n.name, o.mime); s.files.put(copy, o.bytes!!)
                    items += o("node_id" to id, "file_url" to s.files.fileUrl(copy.key), "name" to n.name, "size" to o.size, "mime" to o.mime)
                }
            }
        }
        o("items" to items, "denied" to denied)
    }
    post("/drive/uploads/prepare") {
        val parent = s.files.node(body.long("parent_id") ?: 0, me, 3)
        val sp = s.files.spaces.getValue(parent.spaceId)
        val used = s.files.nodes.values.filter { it.spaceId == sp.id }.sumOf { s.files.size(it) }
        val items = body.arr("items").mapNotNull { it as? JsonObject }
        if (used + items.sumOf { it.long("size") ?: 0 } > sp.quota) throw ApiError(19010, "空间不足")
        val hold = s.id()
        s.files.holds[hold] = me.id to now() + 3600_000
        o("hold_id" to hold, "expires_at" to now() + 3600_000, "items" to items.map { it ->
            val name = it.str("name") ?: it.str("file_id") ?: ""
            val clash = s.files.children(parent.id).firstOrNull { c -> c.name == name }
            // a name clash is no error: the app asks whether to add a version or rename (commit's on_conflict)
            o("name" to name, "size" to (it.long("size") ?: 0), "file_id" to it.str("file_id"), "ok" to true, "code" to 0, "conflict_node_id" to (clash?.id ?: 0))
        })
    }
    post("/drive/uploads/commit") {
        once(body.str("client_req_id")) {
            body.long("hold_id")?.takeIf { it > 0 }?.let { h ->
                s.files.holds[h]?.takeIf { it.first == me.id && it.second > now() } ?: throw ApiError(19011, "上传已过期,请重试") }
            val parent = s.files.node(body.long("parent_id") ?: 0, me, 3)
            val o = s.files.keyOf(body.need("url"))?.let { s.files.objects[it] }?.takeIf { it.bytes != null } ?: throw ApiError(6004, "文件未上传")
            s.files.wire(s.files.addFile(parent, body.need("name"), o, me, body.str("on_conflict") ?: ""), me)
        }
    }
}

/** A drive grant in either wire form: {subject_type, subject_id, role} or {kind, target_id, perm}. */
private fun grantOf(g: JsonObject): Pair<Pair<Int, Long>, Int>? {
    val type = g.int("subject_type") ?: when (g.str("kind")) { "user" -> 1; "dept" -> 2; "tenant", "all" -> -1; else -> g.int("kind") } ?: return null
    val id = g.long("subject_id") ?: g.long("target_id") ?: return null
    val role = g.int("role") ?: g.int("perm") ?: when (g.str("perm")) { "view" -> 1; "download" -> 2; "upload" -> 3; "edit" -> 4; "manage" -> 5; else -> null } ?: return null
    return (type to id) to role
}

/** Runs [f] on each node the caller may act on (role at least [min]); one result per node. */
private fun Call.driveBatch(ids: List<Long>, min: Int, f: (Node) -> Node?): JsonObject = once(body.str("client_req_id")) {
    o("results" to ids.map { id ->
        runCatching { f(s.files.node(id, me, min)) }.fold(
            { n -> o("node_id" to id, "ok" to true, "code" to 0, "node" to n?.let { s.files.wire(it, me) }) },
            { e -> o("node_id" to id, "ok" to false, "code" to ((e as? ApiError)?.code ?: 1)) })
    })
}

/** The same client_req_id gets the same answer (a retried request does the work once). */
@Suppress("UNCHECKED_CAST")
private fun <T> Call.once(reqId: String?, f: () -> T): T {
    if (reqId.isNullOrEmpty()) return f()
    val k = "${me.id}:${req.path}:$reqId"
    if (s.files.reqs.containsKey(k)) return s.files.reqs[k] as T
    return f().also { s.files.reqs[k] = it }
}
