// Server stand-in: the assistant (sessions, turns answered by a plain rule and streamed as text/event-stream, tasks, memories, apps, usage), dictation and transcription (plain stand-in answers).
package im.stub.server

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

class Turn(val id: Long, val sessionId: Long, val userId: Long, val text: String, val attachments: List<JsonObject>) {
    var state = "running" // until its events are read (or 10 s pass): then ok / stopped
    var answer = ""
    var final = ""
    var note = ""
    val actions = LinkedHashMap<Long, JsonObject>()
    val asks = LinkedHashMap<String, JsonObject>()
    var pendingText = ""
    var feedback = 0
    val steps = ArrayList<JsonObject>()
    val cites = ArrayList<JsonObject>()
    val artifacts = ArrayList<JsonObject>()
    val events = ArrayList<Pair<String, JsonObject>>() // event name, data (seq = index + 1)
    val createdAt = now()
    var credits = 0.0
}

class Assist(private val s: Store) {
    val sessions = LinkedHashMap<Long, JsonObject>() // id -> {user, title, updated_at, from_task}
    val turns = LinkedHashMap<Long, Turn>()
    val tasks = LinkedHashMap<Long, JsonObject>()
    val memories = LinkedHashMap<Long, JsonObject>()
    val changes = ArrayList<JsonObject>()
    val settings = HashMap<Long, Pair<Boolean, Boolean>>() // memory on, auto memory
    val usage = HashMap<Pair<Long, String>, Pair<Double, Int>>() // user, day -> credits, turns
    val transcripts = HashMap<Pair<Long, Long>, String>()

    fun sessionWire(id: Long): JsonObject {
        val sess = sessions.getValue(id)
        val ts = turns.values.filter { it.sessionId == id }
        return o("id" to id, "title" to sess.str("title"), "updated_at" to sess.long("updated_at"), "from_task" to (sess.bool("from_task") ?: false),
            "summary" to (ts.lastOrNull()?.answer?.take(60) ?: ""), "turns" to ts.size,
            "images" to ts.sumOf { t -> t.attachments.count { it.str("kind") == "image" } }, "files" to ts.sumOf { t -> t.attachments.count { it.str("kind") != "image" } },
            "artifacts" to ts.sumOf { it.artifacts.size }, "pending" to ts.count { it.state == "running" })
    }

    /** A running turn becomes ok once its events were read or 10 s after it started; one waiting on an ask has no done yet and stays running. */
    fun settle(t: Turn, read: Boolean = false) {
        if (t.state == "running" && t.events.any { it.first == "done" } && (read || now() - t.createdAt > 10_000)) { t.state = "ok"; t.answer = t.final }
    }

    /** Streams [text] as small deltas; [done] ends the turn's stream. */
    fun say(t: Turn, text: String, done: Boolean = true) {
        t.final += text
        text.chunked(8).forEach { t.events += "delta" to o("text" to it) }
        if (done) t.events += "done" to o("state" to "ok", "credits" to t.credits, "note" to "")
    }

    fun turnWire(t: Turn): JsonObject {
        settle(t)
        val shown = if (t.state == "running") 0 else t.events.size
        return o("id" to t.id, "text" to t.text, "attachments" to t.attachments, "state" to t.state, "note" to t.note,
            "steps" to if (shown > 0) t.steps else emptyList(), "asks" to if (shown > 0) t.asks.values.toList() else emptyList(), "answer" to t.answer,
            "cites" to if (shown > 0) t.cites else emptyList(), "artifacts" to if (shown > 0) t.artifacts else emptyList(), "actions" to if (shown > 0) t.actions.values.map { actionWire(it) } else emptyList(),
            "feedback" to t.feedback, "last_seq" to shown, "created_at" to t.createdAt)
    }

    fun action(t: Turn, target: User, text: String) {
        val a = o("id" to s.id(), "title" to "发送消息给 ${target.name}", "fields" to listOf("内容:$text"), "state" to "pending", "result" to "",
            "danger" to false, "warn" to "", "target" to target.id, "text" to text)
        t.actions[a.long("id")!!] = a
        t.events += "action" to actionWire(a)
    }

    fun actionWire(a: JsonObject) = JsonObject(a - "target" - "text")

    fun findAction(id: Long, uid: Long): Pair<Turn, JsonObject> = turns.values.filter { it.userId == uid }
        .firstNotNullOfOrNull { t -> t.actions[id]?.let { t to it } } ?: throw ApiError(20003, "这张卡片已经失效")

    fun memoryWire(id: Long) = JsonObject(memories.getValue(id).filterKeys { it != "user" } + o("id" to id, "ver" to changes.count { it.long("memory_id") == id }))

    /** The answer rule (no model): arithmetic is worked out, "记住…" is kept as a memory, questions about the calendar,
     *  unread messages or the time are answered from the user's own data (the unread messages are cited and listed in a text file);
     *  anything else is echoed back with its length. */
    fun answer(t: Turn) {
        t.answer = ""
        val u = s.user(t.userId)
        val q = t.text.trim()
        fun step(kind: String, title: String, memoryId: Long = 0) = o("id" to "s${t.steps.size + 1}", "kind" to kind, "title" to title, "state" to "done",
            "note" to "", "memory_id" to memoryId).also { t.steps += it; t.events += "step" to it }
        val expr = q.removeSuffix("=").removeSuffix("?").removeSuffix("？").replace("等于多少", "").trim()
        t.answer = when {
            Regex("^[0-9+\\-*/(). ]+$").matches(expr) && expr.any { it.isDigit() } -> { step("calc", "计算"); "$expr = ${calc(expr)}" }
            q.startsWith("记住") -> {
                val (on, auto) = settings[u.id] ?: (true to true)
                if (!on) "记忆已关闭,没有记住。" else {
                    val id = s.id()
                    memories[id] = o("user" to u.id, "kind" to "fact", "kind_name" to "事实", "title" to q.removePrefix("记住").trim().take(20),
                        "text" to q.removePrefix("记住").trim(), "pinned" to false, "source" to "chat", "updated_at" to now(),
                        "session_id" to t.sessionId, "session_title" to sessions[t.sessionId]?.str("title"))
                    changes += o("id" to s.id(), "memory_id" to id, "op" to "create", "source" to if (auto) "auto" else "chat", "group" to t.id,
                        "after" to memoryWire(id), "session_id" to t.sessionId, "session_title" to sessions[t.sessionId]?.str("title"), "created_at" to now(), "undone" to false)
                    step("memory", "已记住", id)
                    "好的,我记住了:${q.removePrefix("记住").trim()}"
                }
            }
            q.startsWith("发消息给") -> {
                val m = Regex("^发消息给(.*?)[:：](.+)$").find(q)
                val name = m?.groupValues?.get(1)?.trim().orEmpty()
                val text = m?.groupValues?.get(2)?.trim() ?: q.removePrefix("发消息给").trim()
                val target = s.tenantUsers(u.tenantId).firstOrNull { it.name == name && it.id != u.id }
                if (target != null) { action(t, target, text); "请确认发送给 ${target.name}。" } else {
                    t.pendingText = text
                    val ask = o("id" to "a1", "questions" to listOf(o("question" to "发给谁?", "header" to "收件人", "multi" to false,
                        "options" to s.tenantUsers(u.tenantId).filter { it.id != u.id }.take(5).map { o("label" to it.name, "desc" to (s.depts[it.mainDeptId]?.name ?: "")) })),
                        "state" to "pending", "answers" to emptyList<Any>())
                    t.asks["a1"] = ask
                    t.events += "ask" to ask
                    "你想发给谁?"
                }
            }
            q.contains("日程") || q.contains("会议") -> {
                step("search", "查看日程")
                val upcoming = s.work.events.values.filter { !it.cancelled && (it.organizerId == u.id || u.id in it.attendees) && it.endAt >= now() }.sortedBy { it.startAt }
                if (upcoming.isEmpty()) "你接下来没有日程。" else "你接下来有 ${upcoming.size} 个日程:\n" + upcoming.take(5).joinToString("\n") { "- ${it.title}" }
            }
            q.contains("未读") -> {
                step("search", "查看消息")
                val unread = s.social.unreadMsgs(u.id)
                for (m in unread.take(5)) {
                    val c = s.convs.getValue(m.cid)
                    val sender = s.user(m.senderId).name
                    t.cites += o("n" to t.cites.size + 1, "kind" to "message", "title" to m.text().take(30), "cid" to m.cid, "msg_seq" to m.seq,
                        "conv_name" to if (c.type == 2) s.social.group(c.groupId).name else sender, "sender" to sender, "time" to m.ts).also { t.events += "cite" to it }
                }
                if (unread.isNotEmpty()) {
                    val f = s.files.newObject(u.id, "assistant", "未读消息.txt", "text/plain")
                    s.files.put(f, unread.joinToString("\n") { "${s.user(it.senderId).name}: ${it.text()}" }.toByteArray())
                    t.artifacts += o("file_id" to s.id(), "name" to f.name, "size" to f.size, "kind" to "file", "url" to s.files.fileUrl(f.key)).also { t.events += "artifact" to it }
                }
                "你有 ${unread.size} 条未读消息。"
            }
            q.contains("几点") || q.contains("时间") || q.contains("日期") -> "现在是 ${java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')}。"
            else -> "收到你的问题「$q」(${q.codePointCount(0, q.length)} 个字)。" + if (t.attachments.isNotEmpty()) "附件 ${t.attachments.size} 个已收到。" else ""
        }
        // the answer goes out in small deltas, then done (a turn asking something waits for the answer)
        val text = t.answer
        t.answer = ""
        t.credits = 0.1 * (1 + q.length / 100)
        say(t, text, done = t.asks.isEmpty())
        val day = LocalDate.now(ZoneId.systemDefault()).toString()
        val (c, n) = usage[u.id to day] ?: (0.0 to 0)
        usage[u.id to day] = (c + t.credits) to (n + 1)
        sessions[t.sessionId] = JsonObject(sessions.getValue(t.sessionId) + ("updated_at" to j(now())))
    }

    private fun calc(e: String): String {
        var i = 0
        fun peek() = e.getOrNull(i)?.takeIf { true }
        fun skip() { while (i < e.length && e[i] == ' ') i++ }
        lateinit var expr: () -> Double
        fun factor(): Double {
            skip()
            if (peek() == '(') { i++; val v = expr(); skip(); i++; return v }
            if (peek() == '-') { i++; return -factor() }
            val start = i
            while (i < e.length && (e[i].isDigit() || e[i] == '.')) i++
            return e.substring(start, i).toDouble()
        }
        fun term(): Double { var v = factor(); while (true) { skip(); when (peek()) { '*' -> { i++; v *= factor() }; '/' -> { i++; v /= factor() }; else -> return v } } }
        expr = { var v = term(); while (true) { skip(); when (peek()) { '+' -> { i++; v += term() }; '-' -> { i++; v -= term() }; else -> break } }; v }
        val v = runCatching { expr() }.getOrElse { return "无法计算" }
        return if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
    }
}

fun Routes.assistantRoutes() {
    get("/assistant/home") {
        s.assistant.turns.values.forEach { s.assistant.settle(it) }
        val running = s.assistant.turns.values.lastOrNull { it.userId == me.id && it.state == "running" }
        val recent = s.assistant.turns.values.filter { it.userId == me.id }.takeLast(3).map { it.text }
        o("suggestions" to (listOf("我接下来有什么日程?", "我有多少未读消息?", "1+2*3") - recent.toSet()), "suggestions_pending" to false,
            "running_turn_id" to (running?.id ?: 0), "running_session_id" to (running?.sessionId ?: 0),
            "memory_unseen" to s.assistant.changes.count { (s.assistant.memories[it.long("memory_id")]?.long("user") ?: 0) == me.id && it.str("seen") == null })
    }
    get("/assistant/sessions") {
        val mine = s.assistant.sessions.filter { it.value.long("user") == me.id }.keys.sortedByDescending { s.assistant.sessions[it]?.long("updated_at") }
        val from = q("cursor")?.toIntOrNull() ?: 0
        o("items" to mine.drop(from).take(20).map { s.assistant.sessionWire(it) }, "next_cursor" to if (from + 20 < mine.size) "${from + 20}" else "")
    }
    get("/assistant/sessions/{id}") {
        s.assistant.sessions[p("id")]?.takeIf { it.long("user") == me.id } ?: throw ApiError(17000, "会话不存在")
        o("session" to s.assistant.sessionWire(p("id")), "turns" to s.assistant.turns.values.filter { it.sessionId == p("id") }.map { s.assistant.turnWire(it) })
    }
    delete("/assistant/sessions/{id}") {
        s.assistant.sessions[p("id")]?.takeIf { it.long("user") == me.id } ?: throw ApiError(17000, "会话不存在")
        s.assistant.sessions.remove(p("id"))
        s.assistant.turns.values.removeIf { it.sessionId == p("id") }
        null
    }
    post("/assistant/turns") {
        val text = body.str("text")?.trim().orEmpty()
        val attachments = body.arr("attachments").mapNotNull { it as? JsonObject }
        if (text.isEmpty() && attachments.isEmpty()) throw ApiError(1000, "请输入问题")
        s.assistant.turns.values.forEach { s.assistant.settle(it) }
        if (s.assistant.turns.values.any { it.userId == me.id && it.state == "running" }) throw ApiError(20001, "上一个问题还在回答")
        val sid = body.long("session_id")?.takeIf { it > 0 && s.assistant.sessions[it]?.long("user") == me.id }
            ?: s.id().also { s.assistant.sessions[it] = o("user" to me.id, "title" to text.ifEmpty { "附件" }.take(20), "updated_at" to now(), "from_task" to false) }
        val t = Turn(s.id(), sid, me.id, text, attachments)
        s.assistant.turns[t.id] = t
        s.assistant.answer(t)
        o("turn_id" to t.id, "session_id" to sid)
    }
    // the turn's events as text/event-stream, from after last_seq; a turn without its done yet (waiting on an ask) keeps
    // the stream open for the events still to come, up to the idle minute
    get("/assistant/turns/{id}/events") {
        val t = s.assistant.turns[p("id")]?.takeIf { it.userId == me.id } ?: throw ApiError(17001, "回合不存在")
        var from = (ql("last_seq") ?: req.header("last-event-id")?.toLongOrNull() ?: 0).toInt()
        val idle = now() + 60_000
        Streamed("text/event-stream; charset=utf-8") { out ->
            while (true) {
                val (lines, open) = synchronized(s) {
                    val lines = t.events.drop(from).mapIndexed { i, (ev, data) -> "id: ${from + i + 1}\nevent: $ev\ndata: $data\n\n" }
                    from = t.events.size
                    s.assistant.settle(t, read = true)
                    lines to (t.state == "running" && t.events.none { it.first == "done" })
                }
                for (l in lines) { out.write(l.toByteArray()); out.flush() }
                if (!open || now() > idle) break
                Thread.sleep(100)
            }
        }
    }
    post("/assistant/turns/{id}/stop") {
        val t = s.assistant.turns[p("id")]?.takeIf { it.userId == me.id } ?: throw ApiError(17001, "回合不存在")
        if (t.state == "running") {
            t.events.removeIf { it.first == "delta" || it.first == "done" }
            t.state = "stopped"; t.answer = ""
            t.events += "done" to o("state" to "stopped", "credits" to 0.0, "note" to "")
        }
        null
    }
    post("/assistant/turns/{id}/feedback") {
        val t = s.assistant.turns[p("id")]?.takeIf { it.userId == me.id } ?: throw ApiError(17001, "回合不存在")
        t.feedback = body.int("value") ?: 0
        null
    }
    post("/assistant/actions/{id}/confirm") {
        val (_, a) = s.assistant.findAction(p("id"), me.id)
        if (a.str("state") != "pending") throw ApiError(20003, "这张卡片已经失效")
        val c = s.single(me.id, a.long("target") ?: 0)
        val m = s.post(c, me.id, "text", o("text" to a.str("text")))
        val done = JsonObject(a + o("state" to "done", "result" to "已发送(第 ${m.seq} 条)"))
        s.assistant.turns.values.first { a.long("id") in it.actions }.actions[p("id")] = done
        s.assistant.actionWire(done)
    }
    post("/assistant/actions/{id}/cancel") {
        val (t, a) = s.assistant.findAction(p("id"), me.id)
        if (a.str("state") != "pending") throw ApiError(20003, "这张卡片已经失效")
        t.actions[p("id")] = JsonObject(a + o("state" to "cancelled"))
        s.assistant.actionWire(t.actions.getValue(p("id")))
    }
    post("/assistant/turns/{id}/asks/{ask}") {
        val t = s.assistant.turns[p("id")]?.takeIf { it.userId == me.id } ?: throw ApiError(17001, "回合不存在")
        val ask = t.asks[ps("ask")]?.takeIf { it.str("state") == "pending" && t.state == "running" } ?: throw ApiError(20007, "这个提问已失效")
        if (body.bool("skip") == true) {
            t.asks[ps("ask")] = JsonObject(ask + o("state" to "skipped")); t.events += "ask" to t.asks.getValue(ps("ask"))
            s.assistant.say(t, "\n好的,不发了。")
            return@post null
        }
        val choice = body.strs("answers").firstOrNull() ?: throw ApiError(1000, "请选择")
        val answered = JsonObject(ask + o("state" to "answered", "answers" to listOf(o("choices" to listOf(choice), "other" to ""))))
        t.asks[ps("ask")] = answered
        t.events += "ask" to answered
        val target = s.tenantUsers(me.tenantId).firstOrNull { it.name == choice && it.id != me.id }
        if (target != null) { s.assistant.action(t, target, t.pendingText); s.assistant.say(t, "\n请确认发送给 ${target.name}。") }
        else s.assistant.say(t, "\n没有找到「$choice」。")
        null
    }
    get("/assistant/apps") { o("items" to s.work.apps.values.filter { it.tenantId == me.tenantId }.map { a ->
        o("app_id" to a.id, "name" to a.name, "icon" to "", "tools" to listOf(o("id" to a.id * 10 + 1, "title" to "查看${a.name}", "state" to "done"))) }) }

    // scheduled tasks
    get("/assistant/tasks") { o("items" to s.assistant.tasks.values.filter { it.long("user") == me.id }.map { JsonObject(it - "user") }, "max" to 20) }
    post("/assistant/tasks") {
        if (s.assistant.tasks.values.count { it.long("user") == me.id } >= 20) throw ApiError(20004, "定时任务最多 20 个")
        val id = s.id()
        s.assistant.tasks[id] = o("user" to me.id, "id" to id, "name" to body.need("name"), "rule" to (body.obj("rule") ?: o("kind" to "daily", "time" to "09:00")),
            "rule_text" to (body.str("rule_text") ?: ""), "prompt" to body.need("prompt"), "enabled" to true, "next_at" to 0, "last_at" to 0,
            "last_state" to "", "last_note" to "", "last_session_id" to 0, "created_at" to now())
        JsonObject(s.assistant.tasks.getValue(id) - "user")
    }
    put("/assistant/tasks/{id}") {
        val t = s.assistant.tasks[p("id")]?.takeIf { it.long("user") == me.id } ?: throw ApiError(17003, "任务不存在")
        val next = JsonObject(t + body.filterKeys { it in setOf("name", "rule", "rule_text", "prompt", "enabled") })
        s.assistant.tasks[p("id")] = next
        JsonObject(next - "user")
    }
    delete("/assistant/tasks/{id}") { s.assistant.tasks[p("id")]?.takeIf { it.long("user") == me.id }?.let { s.assistant.tasks.remove(p("id")) }; null }

    // memories
    get("/assistant/memories") {
        val (on, auto) = s.assistant.settings[me.id] ?: (true to true)
        o("memory_on" to on, "auto_memory" to auto, "items" to s.assistant.memories.filter { it.value.long("user") == me.id }.keys.map { s.assistant.memoryWire(it) },
            "max" to 200, "pin_max" to 15, "pin_chars" to 1200, "unseen" to 0)
    }
    post("/assistant/memories") {
        val id = s.id()
        s.assistant.memories[id] = o("user" to me.id, "kind" to (body.str("kind") ?: "fact"), "kind_name" to (body.str("kind_name") ?: "事实"),
            "title" to (body.str("title") ?: body.need("text").take(20)), "text" to body.need("text"), "pinned" to (body.bool("pinned") ?: false),
            "source" to "user", "updated_at" to now())
        s.assistant.changes += o("id" to s.id(), "memory_id" to id, "op" to "create", "source" to "user", "after" to s.assistant.memoryWire(id), "created_at" to now(), "undone" to false)
        s.assistant.memoryWire(id)
    }
    put("/assistant/memories/{id}") {
        val m = s.assistant.memories[p("id")]?.takeIf { it.long("user") == me.id } ?: throw ApiError(20008, "这条记忆刚被改过")
        if (body.bool("pinned") == true && s.assistant.memories.values.count { it.long("user") == me.id && it.bool("pinned") == true } >= 15) throw ApiError(17005, "置顶已达上限")
        val before = s.assistant.memoryWire(p("id"))
        s.assistant.memories[p("id")] = JsonObject(m + body.filterKeys { it in setOf("kind", "kind_name", "title", "text", "pinned") } + o("updated_at" to now()))
        s.assistant.changes += o("id" to s.id(), "memory_id" to p("id"), "op" to "update", "source" to "user", "before" to before,
            "after" to s.assistant.memoryWire(p("id")), "created_at" to now(), "undone" to false)
        s.assistant.memoryWire(p("id"))
    }
    delete("/assistant/memories/{id}") { s.assistant.memories[p("id")]?.takeIf { it.long("user") == me.id }?.let { s.assistant.memories.remove(p("id")) }; null }
    delete("/assistant/memories") { s.assistant.memories.values.removeIf { it.long("user") == me.id }; null }
    get("/assistant/memories/changes") {
        o("items" to s.assistant.changes.filter { c -> c.long("memory_id")?.let { s.assistant.memories[it]?.long("user") == me.id || c.obj("before") != null } == true }.reversed())
    }
    post("/assistant/memories/changes/{id}/undo") {
        val i = s.assistant.changes.indexOfFirst { it.long("id") == p("id") }
        if (i < 0) throw ApiError(17006, "无法撤销")
        val c = s.assistant.changes[i]
        val mid = c.long("memory_id") ?: 0
        val before = c.obj("before")
        if (before == null) s.assistant.memories.remove(mid) else s.assistant.memories[mid] = JsonObject(before + ("user" to j(me.id)))
        s.assistant.changes[i] = JsonObject(c + ("undone" to j(true)))
        o("change" to s.assistant.changes[i], "memory" to s.assistant.memories[mid]?.let { s.assistant.memoryWire(mid) })
    }
    put("/assistant/settings") {
        val (on, auto) = s.assistant.settings[me.id] ?: (true to true)
        s.assistant.settings[me.id] = (body.bool("memory_on") ?: on) to (body.bool("auto_memory") ?: auto)
        o("memory_on" to s.assistant.settings.getValue(me.id).first, "auto_memory" to s.assistant.settings.getValue(me.id).second)
    }
    get("/assistant/usage") {
        val today = LocalDate.now(ZoneId.systemDefault())
        val month = today.toString().take(7)
        val days = (29 downTo 0).map { today.minusDays(it.toLong()).toString() }.map { d ->
            val (c, n) = s.assistant.usage[me.id to d] ?: (0.0 to 0); o("date" to d, "credits" to c, "turns" to n) }
        val mine = s.assistant.usage.filterKeys { it.first == me.id }
        o("today" to (mine[me.id to today.toString()]?.first ?: 0.0), "month" to mine.filterKeys { it.second.startsWith(month) }.values.sumOf { it.first },
            "daily_limit" to 50.0, "turns_today" to (mine[me.id to today.toString()]?.second ?: 0),
            "turns_month" to mine.filterKeys { it.second.startsWith(month) }.values.sumOf { it.second }, "days" to days, "owner" to (me.orgAdmin == 1), "tenant" to null)
    }

    // dictation and transcription: plain stand-ins that say what they heard
    post("/asr/dictate") {
        if (req.bytes.isEmpty()) throw ApiError(1000, "没有音频")
        o("text" to "(语音 ${req.bytes.size / 1024 + 1} KB)")
    }
    post("/messages/transcribe") {
        val c = s.conv(body.long("cid") ?: 0, me.id)
        val m = c.msgs.firstOrNull { it.seq == body.long("msg_seq") && it.type == "audio" } ?: throw ApiError(14001, "这条语音不能转文字")
        val text = s.assistant.transcripts.getOrPut(c.cid to m.seq) { "(语音 ${((m.content as JsonObject).long("duration_ms") ?: 0) / 1000} 秒)" }
        o("text" to text)
    }
}
