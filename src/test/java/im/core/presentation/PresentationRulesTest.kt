/*
 * Exercises pure display and decision helpers with plain JUnit. Inputs are built by hand and exact
 * outputs are asserted. Each test feeds one helper a small case that passes through several of its
 * branches, from timeline items to home search and assistant tool blocks. The msg and user
 * builders fix every field the case does not vary, so each assertion depends only on the values
 * written in the test.
 */
package im.core.presentation

import im.core.model.Department
import im.core.model.GroupInfo
import im.core.model.GroupMember
import im.core.model.Message
import im.core.model.MessageGap
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.model.User
import im.core.protocol.AssistantApp
import im.core.protocol.AssistantAppTool
import im.core.protocol.CardAction
import im.core.protocol.CardContent
import im.core.protocol.CardField
import im.core.protocol.CardNative
import im.data.network.SmsCodeResp
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Display and decision rules with branches: timeline, cards, org tree, names, markdown, update, captcha. */
class PresentationRulesTest {

    /**
     * Conversation 1 is fixed, localId equals the seq, and ts equals createdAt, so the timestamps
     * passed in alone drive time grouping.
     */
    private fun msg(seq: Long, ts: Long, type: String = "text", content: String = "{\"text\":\"hi\"}", sender: Long = 2,
                    status: MessageStatus = MessageStatus.NORMAL, send: SendStatus = SendStatus.SENT, error: Int = 0) =
        Message(cid = 1, msgSeq = seq, senderId = sender, type = type, content = content, status = status,
            sendStatus = send, ts = ts, createdAt = ts, localId = seq, errorCode = error)

    @Test
    fun timelineGroupsByFiveMinutesAndMarksGapsRevokesAndFailures() {
        // A UTC formatter keeps separators independent of the machine's zone.
        val time = TimeFormatter(ZoneOffset.UTC)
        val items = OrgTree.build(
            listOf(
                msg(10, 1_000),
                msg(11, 250_000, type = "revoke", content = "{\"target_seq\":12,\"operator_id\":9}"),
                msg(12, 260_000, status = MessageStatus.REVOKED),
                msg(20, 700_000, sender = 1, send = SendStatus.FAILED, error = 4011),
            ),
            selfId = 1, isGroup = true, now = 700_000, time = time,
            gaps = listOf(MessageGap(1, 15, 19, true)), keepAllGaps = false,
        )
        // Traced: seq 10 at 1 s opens with a Separator. Seq 11 comes 249 s later, within five
        // minutes, so no new separator. The revoke and the revoked seq 12 yield a single Notice,
        // followed by the Gap. Seq 20 comes 440 s after seq 12, so a new Separator, flagged
        // afterGap, precedes the failed bubble.
        val kinds = items.map { it::class.simpleName }
        assertEquals(listOf("Separator", "Bubble", "Notice", "Gap", "Separator", "Bubble"), kinds)
        assertEquals(9L, (items[2] as TimelineItem.Notice).revokedBy)
        assertTrue((items[4] as TimelineItem.Separator).afterGap)
        val failed = items[5] as TimelineItem.Bubble
        assertEquals(BubbleState.FAILED, failed.state)
        // Error code 4011 on the failed own message maps to this reason text. The own bubble hides
        // the sender, while the group bubble from user 2 shows it.
        assertEquals("含违规内容，未发送", failed.reason)
        assertTrue(failed.mine && !failed.showSender)
        assertTrue((items[1] as TimelineItem.Bubble).showSender)
    }

    @Test
    fun cardButtonsFollowActionTypeAgeAndAssistantEntry() {
        val card = CardContent(
            title = "审批",
            fields = listOf(CardField("单号", "A1", CardAction(type = "url", url = "https://x.example/a"))),
            actions = listOf(
                CardAction(key = "ok", text = "同意", type = "callback"),
                CardAction(text = "详情", type = "miniapp", appId = 5, path = "/p"),
                CardAction(text = "助手", type = "native", native = CardNative("assistant_tasks", 0)),
            ),
        )
        // At 1 000 ms the callback button is live and the native assistant button is left out
        // because hasAssistant is false. At eight days (691 200 000 ms) the callback turns
        // DISABLED, the mini-app button is unchanged and the native button appears.
        val fresh = CardUi.buttons(card, 1_000L, hasAssistant = false)
        assertEquals(listOf(CardTap.CALLBACK, CardTap.APP), fresh.map { it.tap })
        val old = CardUi.buttons(card, 8L * 24 * 3600 * 1000, hasAssistant = true)
        assertEquals(listOf(CardTap.DISABLED, CardTap.APP, CardTap.NATIVE), old.map { it.tap })
        // A field's own url action is its tap target. A field without an action gives null.
        assertEquals("https://x.example/a", CardUi.fieldTap(card, card.fields[0])?.url)
        assertNull(CardUi.fieldTap(card, CardField("无", "x")))
    }

    /**
     * Only the id, name, status and tenant vary, with the tenant name built as T plus the tenant
     * id. The other positional fields are fixed.
     */
    private fun user(id: Long, name: String, tenant: Long = 1, status: Int = 1) = User(
        id, name, name, name, "", "", 1, status, 0, 0, "", 0, "", "", "", 1, tenant, "T$tenant", 1, null,
    )

    @Test
    fun orgTreeShowsMembersOnlyUnderExpandedDepartments() {
        val index = OrgIndex(
            listOf(Department(1, 0, "总部", "/1/", 0, 0), Department(2, 1, "研发", "/1/2/", 0, 0)),
            listOf(user(7, "a"), user(8, "b", status = 2)),
            mapOf(7L to listOf(2L), 8L to listOf(2L)),
        )
        // With nothing expanded, only the root department row shows. Expanding 1 and 2 adds
        // department 2 and user 7 only, since user 8, with status 2, is left out. User keys join
        // the department and user ids, as in u-2-7.
        assertEquals(listOf("d-1"), OrgTree.rows(index, emptySet()).map { it.key })
        assertEquals(listOf("d-1", "d-2", "u-2-7"), OrgTree.rows(index, setOf(1L, 2L)).map { it.key })
        assertEquals(setOf(1L, 2L), index.subtree(1))
    }

    @Test
    fun namesPreferGroupNicknamesAndMarkExternalTenants() {
        val names = GroupDisplayName.resolver(
            listOf(GroupMember(1, 3, 7, 0, 0, "小七"), GroupMember(1, 3, 8, 0, 0, " ")),
        ) { "用户$it" }
        // A blank nickname such as a single space falls back to the lambda's name.
        assertEquals("小七", names.name(7))
        assertEquals("用户8", names.name(8))
        // A user from another tenant gets @ and the tenant name appended. A user from the same
        // tenant keeps the plain label.
        assertEquals("李@T2", OrgTree.label("李", user(9, "李", tenant = 2), myTenantId = 1))
        assertEquals("李", OrgTree.label("李", user(9, "李", tenant = 1), myTenantId = 1))
    }

    @Test
    fun markdownReadsBlocksInlineStylesAndKeepsMentionsLiteral() {
        val text = "# 标题\n- **一** 项\n- [链接](https://a.example)\n\n| a | b |\n|:-:|--:|\n| 1 | 2 |\n\n@张_三_ 看看 https://b.example/x."
        // The range covers the five characters of @张_三_, so its underscores are not read as
        // emphasis.
        val mention = listOf(text.indexOf("@张") until text.indexOf("@张") + 5)
        val blocks = Markdown.parse(text, mention)
        assertEquals(MdBlock.Heading(1, MdText("标题", emptyList())), blocks[0])
        val list = blocks[1] as MdBlock.Bullets
        assertEquals(2, list.items.size)
        val first = (list.items[0].blocks[0] as MdBlock.Paragraph).text
        // The bold markers leave the text and become one BOLD span.
        assertEquals("一 项", first.text)
        assertEquals(MdStyle.BOLD, first.spans.single().style)
        val link = (list.items[1].blocks[0] as MdBlock.Paragraph).text.links.single()
        assertEquals("https://a.example", link.url)
        val table = blocks[2] as MdBlock.Table
        // :-: reads as CENTER and --: as END. The header row is not in rows, since rows[0] is the
        // 1 | 2 line.
        assertEquals(listOf(MdAlign.CENTER, MdAlign.END), table.aligns)
        assertEquals("2", table.rows[0][1].text)
        val last = (blocks[3] as MdBlock.Paragraph).text
        assertEquals("@张_三_ 看看 https://b.example/x.", last.text)
        // The bare URL becomes a LINK span whose url drops the trailing full stop, while the text
        // keeps it.
        assertEquals(listOf(MdStyle.MENTION, MdStyle.LINK), last.spans.map { it.style })
        assertEquals("https://b.example/x", last.spans[1].url)
        // plain flattens blocks into lines. List items get a bullet, links keep only their label
        // and table cells are joined by spaces. Even without mention ranges, this text comes back
        // unchanged.
        assertEquals("标题\n• 一 项\n• 链接\na b\n1 2\n@张_三_ 看看 https://b.example/x.", Markdown.plain(text, mention))
        assertEquals("@张_三_ 看看", Markdown.plain("@张_三_ 看看", emptyList()))
    }

    @Test
    fun updateManifestParseDecisionAndResumeReplies() {
        val sha = "a".repeat(64)
        val json = """{"version_code":200,"version_name":"2.0","min_version_code":250,"url":"https://u.example/a.apk",
            "size":10,"sha256":"${sha.uppercase()}","notes":[" 新 ",""],
            "abis":{"x86":{"url":"http://bad","size":5,"sha256":"$sha"},"arm64-v8a":{"url":"https://u.example/b.apk","size":7,"sha256":"$sha"}}}"""
        // The x86 entry, whose url is http, is not chosen, and the arm64-v8a url replaces the
        // top-level one.
        val m = AppUpdate.parse(json, listOf("x86", "arm64-v8a"))!!
        assertEquals("https://u.example/b.apk", m.url)
        assertEquals(200L, m.minVersionCode)
        // min_version_code 250 comes back as 200, the version code. Notes are trimmed, and the
        // empty one is dropped.
        assertEquals(listOf("新"), m.notes)
        assertTrue(AppUpdate.decide(m) is UpdateDecision.Forced)
        // With no preferred ABIs, an http top-level url makes parse return null.
        assertNull(AppUpdate.parse(json.replace("\"https://u.example/a.apk\"", "\"http://u.example/a.apk\""), emptyList()))
        // With 5 of 10 bytes held: 200 restarts and 416 counts as complete. A 206 whose range
        // starts at 5 appends from 5, one starting at 0 discards, and 500 fails.
        assertEquals(RangeReply.Restart, AppUpdate.rangeReply(200, 5, 10, null))
        assertEquals(RangeReply.Complete, AppUpdate.rangeReply(416, 5, 10, null))
        assertEquals(RangeReply.Append(5), AppUpdate.rangeReply(206, 5, 10, "bytes 5-9/10"))
        assertEquals(RangeReply.Discard, AppUpdate.rangeReply(206, 5, 10, "bytes 0-9/10"))
        assertEquals(RangeReply.Fail, AppUpdate.rangeReply(500, 5, 10, null))
        val history = UpdateHistory.parse("""{"releases":[{"version_code":1,"version_name":"1.0"},{"version_code":3,"version_name":"3.0","forced":true},{"version_name":"x"}]}""")
        // Releases are ordered by version code, highest first, and the entry without version_code
        // is dropped.
        assertEquals(listOf(3L, 1L), history.map { it.versionCode })
    }

    @Test
    fun captchaGateAsksFirstAndSendsWithTheTicket() = runBlocking {
        val toasts = ArrayList<String>()
        var sentWith: Any? = "none"
        // A cancelled captcha never reaches the send lambda, so sentWith keeps its "none" marker.
        val cancelled = GroupQr.send("app", { CaptchaResult.Cancelled }, { sentWith = it; SmsCodeResp(60) }, toasts::add)
        assertEquals(SmsSendOutcome.Cancelled, cancelled)
        assertEquals("none", sentWith)
        val failed = GroupQr.send("app", { CaptchaResult.Failed("加载失败") }, { SmsCodeResp(60) }, toasts::add)
        assertEquals(SmsSendOutcome.Failed("加载失败"), failed)
        val ticket = im.core.model.CaptchaTicket("t", "r")
        // The passed captcha's ticket is handed to the send lambda, and the outcome carries the 45
        // it returns.
        val sent = GroupQr.send("app", { CaptchaResult.Passed(ticket) }, { sentWith = it; SmsCodeResp(45) }, toasts::add)
        assertEquals(SmsSendOutcome.Sent(45), sent)
        assertEquals(ticket, sentWith)
        // With an empty first argument the captcha lambda, which would throw, is never asked, and
        // the send goes ahead.
        assertEquals(SmsSendOutcome.Sent(60), GroupQr.send("", { error("not asked") }, { SmsCodeResp(60) }, toasts::add))
        // Only the two successful sends add a toast; the cancel and the failure add none.
        assertEquals(listOf("验证码已发送", "验证码已发送"), toasts)
    }

    @Test
    fun scanTextAndChatLocateSteps() {
        // An imqr group link needs no host. An https link on the given host is a Login, one on
        // another host is Web, and any other text is trimmed into Text.
        assertEquals(ScanTarget.Group("g1"), GroupQr.of("imqr://group/g1", null))
        assertEquals(ScanTarget.Login("c9"), GroupQr.of("https://im.example/login/c9", "im.example"))
        assertEquals(ScanTarget.Web("https://other.example/x"), GroupQr.of("https://other.example/x", "im.example"))
        assertEquals(ScanTarget.Text("hello"), GroupQr.of(" hello ", null))
        val gaps = listOf(MessageGap(1, 40, 49, true))
        // With a gap 40 to 49: target 45 inside it gives FillGap(40), and 5, below the 10, gives
        // PageOlder. 101, past 100 with 120 as the last number, gives AwaitPull, and 3, below the
        // 4 passed fourth, gives NotHere.
        assertEquals(LocateStep.FillGap(40), GroupQr.next(45, false, 10, 0, gaps, 100, 100, true))
        assertEquals(LocateStep.PageOlder, GroupQr.next(5, false, 10, 0, gaps, 100, 100, true))
        assertEquals(LocateStep.AwaitPull, GroupQr.next(101, false, 10, 0, gaps, 100, 120, true))
        assertEquals(LocateStep.NotHere, GroupQr.next(3, false, 10, 4, gaps, 100, 120, true))
    }

    @Test
    fun jsonHelpersAndMentionsRanges() {
        val obj = buildJsonObject {
            put("text", " a ")
            put("n", 5)
            put("mentions", buildJsonArray { add(buildJsonObject { put("offset", 1); put("length", 3) }) })
        }
        // string keeps surrounding spaces and gives an empty string for a number, while long reads
        // the number.
        assertEquals(" a ", CardUi.string("text", obj))
        assertEquals("", CardUi.string("n", obj))
        assertEquals(5L, CardUi.long("n", obj))
        // Offset 1 and length 3 become the range 1 until 4.
        assertEquals(listOf(1 until 4), Markdown.mentionRanges(obj))
        // 1 572 864 is 1.5 × 1 048 576, so sizes use 1024-based units with one decimal. A
        // nine-digit string is grouped in threes.
        assertEquals("1.5 MB", CardUi.format(1_572_864L))
        assertEquals("123 456 789", CardUi.format("123456789"))
        // The same eleven digits with a leading 2 instead of 1 fail.
        assertTrue(CardUi.isPhoneValid("13800138000") && !CardUi.isPhoneValid("23800138000"))
        // A missing key gives an empty object, not null.
        assertEquals(JsonObject(emptyMap()), CardUi.obj("missing", JsonObject(mapOf("x" to JsonPrimitive(1)))))
    }

    @Test
    fun homeSearchHitsFriendsButNotSelfAndFlagsFileHelper() {
        val zs = user(2, "张三").copy(namePinyin = "zhangsan", nameInitials = "zs", imId = "ZS001")
        val ls = user(3, "李四").copy(namePinyin = "lisi", nameInitials = "ls", phone = "13800000003")
        val users = listOf(zs, ls, user(1, "张一").copy(namePinyin = "zhangyi"), user(4, "张五").copy(namePinyin = "zhangwu"))
        val friends = setOf(1L, 2L, 3L)
        val group = GroupInfo(9, 9, "张家群", 1, "", 1, 3, false, 1, 0, 0, emptyList(), 1)
        // The query is trimmed. zhang matches the pinyin of users 1, 2 and 4, but user 1 is self
        // and user 4 is not in friends, which leaves only 张三. The group name gives no pinyin hit.
        val hit = HomeSearch.search(" zhang ", users, listOf(group), 1, true, friends)
        assertEquals(listOf(zs), hit.contacts)
        assertEquals(emptyList<GroupInfo>(), hit.groups)
        assertEquals(listOf(group), HomeSearch.search("张家", users, listOf(group), 1, true, friends).groups)
        // Initials, the imId matched without regard to case, and the phone number each find a
        // contact.
        assertEquals(listOf(zs), HomeSearch.search("ZS", users, emptyList(), 1, false, friends).contacts)
        assertEquals(listOf(zs), HomeSearch.search("zs001", users, emptyList(), 1, false, friends).contacts)
        assertEquals(listOf(ls), HomeSearch.search("13800000003", users, emptyList(), 1, false, friends).contacts)
        // A query matching the file helper sets fileHelper, and a blank query gives EMPTY.
        assertTrue(HomeSearch.search("文件", users, emptyList(), 1, true, friends).fileHelper)
        assertEquals(HomeSearch.EMPTY, HomeSearch.search("  ", users, emptyList(), 1, true, friends))
    }

    @Test
    fun assistantAppBlocksSplitToolsByKind() {
        val tools = listOf(AssistantAppTool("查看审批", "read"), AssistantAppTool("提交审批"), AssistantAppTool("撤回审批", "danger"))
        // Tools of kind read go to reads. The rest become Write entries flagged true only for
        // danger, and a tool with no kind counts as a plain write.
        val block = GroupQr.blocks(listOf(AssistantApp(7, "审批", "", tools))).single()
        assertEquals(listOf<Any?>("查看审批"), block.reads)
        assertEquals(listOf<Any?>(AssistantAppsUi.Write("提交审批", false), AssistantAppsUi.Write("撤回审批", true)), block.writes)
    }
}
