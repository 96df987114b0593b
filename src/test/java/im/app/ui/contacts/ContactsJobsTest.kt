/*
 * Drives the contacts, friends, QR code, org chart and group flows end to end under Robolectric.
 * Each test seeds users, requests, groups or invites straight into the test server's store, signs
 * a phone in, launches MainActivity and acts on the Compose semantics tree by text, action or
 * position. Assertions poll the store with waitFor until the server holds the expected change,
 * reading it inside synchronized(store). Helpers pick among nodes with the same text by geometry:
 * the narrowest beside an anchor, the uppermost, the rightmost in the title bar, or the last for a
 * dialog drawn over a page.
 */
package im.app.ui.contacts

import android.Manifest
import android.view.View
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import im.app.JobsTest
import im.app.MainActivity
import im.app.TestServer
import im.app.click
import im.app.windowNodes
import im.app.restoreFrames
import im.app.parkEndlessFrames
import im.app.composeRoots
import im.app.idle
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.stub.server.FriendReq
import im.stub.server.Group
import im.stub.server.Tenant
import im.core.model.GroupMember
import im.core.protocol.Notify
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/** The contacts part's jobs from the home page: contacts, friends, my QR code, the org chart, groups. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactsJobsTest : JobsTest() {
    /**
     * A getter, so each read reaches whatever store the shared server holds at that moment.
     */
    private val store get() = TestServer.server.store
    /**
     * first throws when no seeded user has the phone, failing the test at once. Callers already
     * inside synchronized(store) can call it, since the lock is reentrant.
     */
    private fun userId(phone: String) = synchronized(store) { store.users.values.first { it.phone == phone }.id }

    /** Signs [phone] in and starts the program at MainActivity. */
    private fun start(phone: String = "13800000001"): View {
        signIn(phone)
        // setup() takes the activity through create, start and resume, so its window and Compose
        // content exist before texts are read.
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "通讯录" in texts(decor) }
        return decor
    }

    /**
     * Matches the node or any descendant, since a clickable's text can sit on a child node.
     */
    private fun SemanticsNode.shows(t: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true || children.any { it.shows(t) }

    /** Types into the newest text field (a sheet's or dialog's field comes after the page's). */
    private fun type(decor: View, text: String, fromEnd: Int = 0) {
        // Fields are kept in tree order. fromEnd 0 is the last field, 1 the one before it, and so
        // on.
        val fields = nodes(decor).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // SetText replaces the field's whole text. idle() then lets the UI settle before the next
        // step reads it.
        fields[fields.size - 1 - fromEnd].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Clicks the smallest clickable [what] picks that sits level with the text [anchor] (a row's button, a switch). */
    private fun clickBeside(decor: View, anchor: String, what: (SemanticsNode) -> Boolean = { true }) {
        val all = nodes(decor)
        // The last node showing the anchor wins, so a sheet or dialog drawn after the page beats a
        // page row with the same text.
        val y = all.last { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == anchor } == true }.boundsInRoot.center.y
        // "Level" means centres within 40 px. Among those, the narrowest clickable is taken,
        // picking a row's own button or switch over the wider row around it.
        all.filter { it.config.getOrNull(SemanticsActions.OnClick) != null && what(it) && abs(it.boundsInRoot.center.y - y) < 40f }
            .minBy { it.boundsInRoot.width }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the uppermost clickable that shows [text] (a list row rather than the tab of the same name). */
    private fun clickTop(decor: View, text: String) {
        // Among clickables showing the text, minBy top takes the one nearest the top of the root.
        nodes(decor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(text) }.minBy { it.boundsInRoot.top }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The title bar's last button. */
    private fun titleButton(decor: View) {
        // The title bar is taken as the clickables whose top is above 120 px, and the rightmost of
        // them is clicked.
        nodes(decor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.top < 120f }
            .maxBy { it.boundsInRoot.right }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun contactsTabListsFriendsAndOpensMyGroups() {
        val decor = start()
        click(decor, "通讯录")
        // 张三 is friends with 李四 and 王五 in the stand-in's seed, listed under their pinyin's initials L and W.
        waitFor { texts(decor).let { t -> t.indexOf("L") < t.indexOf("李四") && t.indexOf("李四") < t.indexOf("W") && t.indexOf("W") < t.indexOf("王五") } }
        click(decor, "我的群组")
        waitFor { "项目组" in texts(decor) }
    }

    /** A user of another company, whom only the server can find. */
    private fun outsider(name: String) = synchronized(store) {
        // The user gets a tenant of its own, stored in the tenants map, so it is outside the
        // signed-in user's organisation.
        store.newUser(null, Tenant(store.id(), "合作公司", "T" + store.digits(5), 1).also { store.tenants[it.id] = it }, name, 0)
    }

    @Test
    fun aUserFoundByPhoneGetsAFriendRequest() {
        // The phone is set under the lock after creation, because the search below finds the user
        // by it.
        val chen = outsider("陈十三").apply { synchronized(store) { phone = "13900000013" } }
        val decor = start("13800000002")
        click(decor, "通讯录")
        click(decor, "新的朋友")
        waitFor { "添加好友" in texts(decor) }
        click(decor, "添加好友")
        type(decor, "13900000013")
        waitFor { "陈十三" in texts(decor) }
        click(decor, "陈十三")
        waitFor { "加为好友" in texts(decor) }
        click(decor, "加为好友")
        type(decor, "我是李四")
        click(decor, "完成")
        val bob = userId("13800000002")
        // The stored request must carry the sender, the target and the greeting typed in the
        // dialog.
        waitFor { synchronized(store) { store.social.requests.values.any { it.from == bob && it.to == chen.id && it.message == "我是李四" } } }
    }

    @Test
    fun aUserIsFoundByImId() {
        outsider("周十四").apply { synchronized(store) { imId = "zhou_shisi" } }
        val decor = start("13800000003")
        click(decor, "通讯录")
        click(decor, "新的朋友")
        waitFor { "添加好友" in texts(decor) }
        click(decor, "添加好友")
        type(decor, "zhou_shisi")
        // An IM id is looked up only when asked for.
        waitFor { "查找极客号：zhou_shisi" in texts(decor) }
        click(decor, "查找极客号：zhou_shisi")
        waitFor { "周十四" in texts(decor) }
        click(decor, "周十四")
        waitFor { "加为好友" in texts(decor) }
    }

    @Test
    fun friendRequestsAreAcceptedAndRejected() {
        val me = userId("13800000001")
        val (qian, sun) = synchronized(store) {
            val a = store.newUser(null, store.tenant, "钱七", 0)
            val b = store.newUser(null, store.tenant, "孙八", 0)
            // Both requests go from the new users to the signed-in user with empty messages, so
            // they wait under 新的朋友.
            listOf(a, b).map { FriendReq(store.id(), it.id, me, "").also { r -> store.social.requests[r.id] = r } }
        }
        val decor = start()
        click(decor, "通讯录")
        click(decor, "新的朋友")
        waitFor { texts(decor).containsAll(listOf("钱七", "孙八")) }
        // Rejecting asks for confirmation, and the dialog's 拒绝申请 button is pressed next. The store
        // should then hold status 2 for that request.
        clickBeside(decor, "孙八") { it.shows("拒绝") }
        click(decor, "拒绝申请")
        waitFor { synchronized(store) { sun.status == 2 } }
        clickBeside(decor, "钱七") { it.shows("通过验证") }
        // Accepting needs no confirmation. It must set status 1 and make the sender a friend of
        // the signed-in user.
        waitFor { synchronized(store) { qian.status == 1 && store.social.isFriend(me, qian.from) } }
    }

    @Test
    fun aRequestAcceptedFromTheProfileSetsTheRemark() {
        val me = userId("13800000001")
        val req = synchronized(store) {
            FriendReq(store.id(), store.newUser(null, store.tenant, "郑十", 0).id, me, "").also { r -> store.social.requests[r.id] = r }
        }
        val decor = start()
        click(decor, "通讯录")
        click(decor, "新的朋友")
        waitFor { "郑十" in texts(decor) }
        click(decor, "郑十")
        waitFor { "发消息" in texts(decor) }
        // last picks the 通过验证 clickable that comes latest in the tree, the profile's button over
        // any drawn earlier.
        nodes(decor).last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows("通过验证") }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        type(decor, "老郑")
        click(decor, "完成")
        // The friends map keeps the remark typed in the dialog as the first value of the pair for
        // that friend.
        waitFor { synchronized(store) { req.status == 1 && store.social.friends[me]?.get(req.from)?.first == "老郑" } }
    }

    @Test
    fun aFriendIsBlockedAndUnblocked() {
        val decor = start()
        click(decor, "通讯录")
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        waitFor { "发消息" in texts(decor) }
        val (me, bob) = userId("13800000001") to userId("13800000002")
        // The title bar's rightmost button leads to the item that blocks, and later to the one
        // that unblocks, so it is pressed before each.
        titleButton(decor)
        click(decor, "加入黑名单")
        waitFor { synchronized(store) { store.social.blocks[me]?.containsKey(bob) == true } }
        titleButton(decor)
        click(decor, "移出黑名单")
        // != true also passes when the blocks map has no entry at all for the signed-in user.
        waitFor { synchronized(store) { store.social.blocks[me]?.containsKey(bob) != true } }
    }

    @Test
    fun myQrCodeIsFetchedAndShown() {
        val decor = start()
        click(decor, "我")
        // The entry is found by its OnClick label rather than by a shown text.
        nodes(decor).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == "我的二维码" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        val me = userId("13800000001")
        // The server must have stored a personal QR for the user before the page is expected to
        // show the title and name.
        waitFor { synchronized(store) { store.work.personQr.values.any { it.first == me } } }
        waitFor { "我的二维码" in texts(decor) && "张三" in texts(decor) }
    }

    @Test
    fun theOrgChartOpensAMembersProfile() {
        val decor = start()
        click(decor, "通讯录")
        // The tab also reads 通讯录, so clickTop takes the uppermost node with that text.
        clickTop(decor, "通讯录")
        waitFor { texts(decor).containsAll(listOf("组织架构", "市场部")) }
        click(decor, "市场部")
        waitFor { "赵六" in texts(decor) }
        click(decor, "赵六")
        waitFor { "13800000004" in texts(decor) }
    }

    /** Seeds a group of 张三's with [members] (phones), then opens its settings from my groups and its chat. */
    private fun groupSettings(name: String, members: List<String>, phone: String = "13800000001", owner: String = "13800000001"): Pair<View, Group> {
        // The group is created straight in the store, owned by owner with the listed members.
        val g = synchronized(store) { store.social.createGroup(userId(owner), name, members.map { userId(it) }) }
        val decor = start(phone)
        click(decor, "通讯录")
        click(decor, "我的群组")
        waitFor { name in texts(decor) }
        click(decor, name)
        // Waits for a clickable in the top bar's right part (top above 120, left past 200), so
        // titleButton finds the chat's settings button.
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.top < 120f && it.boundsInRoot.left > 200f } }
        titleButton(decor)
        waitFor { "群聊信息" in texts(decor) && "全部群成员" in texts(decor) }
        return decor to g
    }

    @Test
    fun groupSettingsRenameSetTheNoticeAndMuteAll() {
        val (decor, g) = groupSettings("周报组", listOf("13800000002", "13800000003"))
        click(decor, "群聊名称")
        type(decor, "周报一组")
        click(decor, "完成")
        waitFor { synchronized(store) { g.name == "周报一组" } }
        // The switches sit below the fold: scroll the page to them first.
        nodes(decor).last { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 2000f)
        idle()
        // The narrowest toggleable level with the label is its switch.
        clickBeside(decor, "全员禁言") { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        // muteAll 1 is what the store holds once everyone is muted.
        waitFor { synchronized(store) { g.muteAll == 1 } }
        click(decor, "群公告")
        click(decor, "编辑")
        type(decor, "周五交周报")
        click(decor, "保存")
        waitFor { synchronized(store) { g.notice == "周五交周报" } }
    }

    @Test
    fun groupMembersAreMutedAndRemoved() {
        val (decor, g) = groupSettings("评审组", listOf("13800000002", "13800000004"))
        val dave = userId("13800000004")
        click(decor, "全部群成员")
        // Three counts the owner plus the two seeded members.
        waitFor { "群成员（3）" in texts(decor) }
        clickTop(decor, "赵六")
        click(decor, "禁言一天")
        // A one-day mute sets mutedUntil in the future. A missing member reads as 0 and keeps
        // waiting.
        waitFor { synchronized(store) { (g.members[dave]?.mutedUntil ?: 0) > System.currentTimeMillis() } }
        clickTop(decor, "赵六")
        click(decor, "移出群聊")
        waitFor { synchronized(store) { dave !in g.members } }
    }

    @Test
    fun membersAreInvitedIntoAGroup() {
        val (decor, g) = groupSettings("招聘组", listOf("13800000002"))
        click(decor, "邀请")
        waitFor { "邀请成员" in texts(decor) && "王五" in texts(decor) }
        clickTop(decor, "王五")
        // The confirm button carries the number selected, here one.
        click(decor, "确定（1）")
        val carol = userId("13800000003")
        waitFor { synchronized(store) { carol in g.members } }
    }

    @Test
    fun aMemberLeavesAGroup() {
        // A member who is not the owner signs in here.
        val (decor, g) = groupSettings("读书会", listOf("13800000002"), phone = "13800000002")
        click(decor, "退出群聊")
        click(decor, "退出")
        val bob = userId("13800000002")
        waitFor { synchronized(store) { bob !in g.members } }
    }

    @Test
    fun theOwnerDissolvesAGroup() {
        val (decor, g) = groupSettings("临时组", listOf("13800000002"))
        click(decor, "解散群聊")
        click(decor, "解散")
        // Status 2 is what the store holds for a dissolved group.
        waitFor { synchronized(store) { g.status == 2 } }
    }

    @Test
    fun aMemberWhoLeavesAGroupTakesNoOtherCachedMember() {
        // No UI here: the signed-in client's group repository is driven directly.
        val groups = signIn().client.groups
        val members = listOf("13800000001", "13800000002", "13800000003").map { userId(it) }
        runBlocking {
            // Three members are cached for group 990 straight in the local database.
            groups.db.groups.replaceMembers(990L, members.map { GroupMember(1, 990L, it, 0L, 0L, "") }, System.currentTimeMillis())
            // A member update with no role tells that 李四 left.
            groups.onNotify(Notify("group.member_updated", payload = buildJsonObject { put("group_id", 990L); put("user_id", members[1]); put("role", 0) }))
            // Only the user named in the notice is dropped from the cache. The other two stay.
            assertEquals((members - members[1]).toSet(), groups.db.groups.members(990L).map { it.userId }.toSet())
        }
    }

    @Test
    fun theGroupQrCodeIsFetchedAndShown() {
        val (decor, g) = groupSettings("分享组", listOf("13800000002"))
        click(decor, "群二维码")
        waitFor { synchronized(store) { store.social.groupQr.values.any { it.first == g.id } } }
        // 保存图片 shows once the QR page is up.
        waitFor { "保存图片" in texts(decor) }
    }

    /** The org chart from the contacts tab. */
    private fun orgChart(decor: View) {
        click(decor, "通讯录")
        clickTop(decor, "通讯录")
        waitFor { texts(decor).containsAll(listOf("组织架构", "市场部")) }
    }

    /** 张三 (the main admin) opens the management panel of [dept], or of the whole org. */
    private fun managePanel(decor: View, dept: String? = null) {
        orgChart(decor)
        // With no department, the title bar's rightmost button opens the org-wide panel. Otherwise
        // the narrowest clickable level with the department's row does.
        if (dept == null) titleButton(decor) else clickBeside(decor, dept)
        waitFor { "管理" in texts(decor) }
    }

    /** 张三 opens 赵六's member detail from the org chart and his profile. */
    private fun memberDetail(decor: View) {
        orgChart(decor)
        click(decor, "市场部")
        waitFor { "赵六" in texts(decor) }
        click(decor, "赵六")
        waitFor { "管理此人" in texts(decor) }
        click(decor, "管理此人")
        waitFor { "成员详情" in texts(decor) && "管理员身份" in texts(decor) }
    }

    @Test
    fun aMemberIsDisabledAndEnabledFromTheMemberDetail() {
        val decor = start()
        memberDetail(decor)
        // The store's own user object is kept, so later reads see the status the server sets.
        val dave = synchronized(store) { store.user(userId("13800000004")) }
        click(decor, "办理离职")
        // In this store, status 2 marks a member who has left, and 1 marks an active member.
        waitFor { synchronized(store) { dave.status == 2 } }
        waitFor { "恢复在职" in texts(decor) }
        click(decor, "恢复在职")
        waitFor { synchronized(store) { dave.status == 1 } }
    }

    @Test
    fun aMemberIsMadeASubAdmin() {
        val decor = start()
        memberDetail(decor)
        click(decor, "管理员身份")
        waitFor { "分级管理员" in texts(decor) }
        click(decor, "分级管理员")
        click(decor, "保存")
        val dave = synchronized(store) { store.user(userId("13800000004")) }
        // orgAdmin 2 is the value the store holds for 分级管理员.
        waitFor { synchronized(store) { dave.orgAdmin == 2 } }
    }

    @Test
    fun theAdminsAreListed() {
        val decor = start()
        managePanel(decor)
        click(decor, "管理员")
        waitFor { texts(decor).containsAll(listOf("张三", "主管理员")) }
    }

    @Test
    fun aMemberIsAddedToADepartment() {
        val decor = start()
        managePanel(decor, "市场部")
        click(decor, "添加成员")
        // Either label is accepted as a sign that the add-member form is up.
        waitFor { "请输入姓名" in texts(decor) || "姓名" in texts(decor) }
        // Counting back from the newest field, 2 is the name field and 1 the phone field.
        type(decor, "郑十", 2)
        type(decor, "13900000010", 1)
        click(decor, "保存")
        // Adding a member is expected to store an invite with that phone and name.
        waitFor { synchronized(store) { store.auth.invites.values.any { it.phone == "13900000010" && it.name == "郑十" } } }
    }

    @Test
    fun aDepartmentIsRenamedInItsSettings() {
        val dept = synchronized(store) {
            // The tenant's root department is the one with parentId 0.
            val root = store.depts.values.first { it.tenantId == store.tenant.id && it.parentId == 0L }
            // A fresh department under the root gives the rename its own target.
            store.dept(store.tenant.id, root.id, "行政部", 3)
        }
        val decor = start()
        managePanel(decor, "行政部")
        click(decor, "部门设置")
        waitFor { "部门名称" in texts(decor) }
        click(decor, "部门名称")
        type(decor, "行政中心")
        click(decor, "完成")
        waitFor { synchronized(store) { dept.name == "行政中心" } }
    }

    @Test
    fun leftMembersAreListed() {
        // left is set on the seeded user so it appears among the members who have left.
        synchronized(store) { store.newUser(null, store.tenant, "周九", 0).left = true }
        val decor = start()
        managePanel(decor)
        click(decor, "离职成员")
        waitFor { "周九" in texts(decor) }
    }

    @Test
    fun joinInvitesAreResentAndCancelled() {
        val inv = synchronized(store) {
            im.stub.server.Invite(store.id(), "join", store.tenant.id, "13900000011", "吴十一", userId("13800000001"))
                .also { it.expireAt = System.currentTimeMillis() + 60_000; store.auth.invites[it.id] = it }
        }
        val decor = start()
        managePanel(decor)
        click(decor, "加入邀请")
        waitFor { "吴十一" in texts(decor) }
        clickBeside(decor, "吴十一") { it.shows("再发一次") }
        // A resend must push the expiry more than 24 hours past now.
        waitFor { synchronized(store) { inv.expireAt > System.currentTimeMillis() + 24 * 3600_000L } }
        clickBeside(decor, "吴十一") { it.shows("撤回") }
        // The dialog's button, over the row's of the same name.
        nodes(decor).last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows("撤回") }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        // Status 3 is what the store holds for a withdrawn invite.
        waitFor { synchronized(store) { inv.status == 3 } }
    }

    /** Runs [job] with endless frames parked (the "+" menu is a popup that follows its anchor on every frame). */
    private fun parked(job: () -> Unit) {
        // Frames are restored in finally, so a failing job still leaves later tests with normal
        // frames.
        parkEndlessFrames()
        try { job() } finally { restoreFrames() }
    }

    /** Opens the message tab's "+" menu and taps [label] in its popup window. */
    private fun plusMenu(decor: View, label: String) {
        // Searches every window, since the menu is a popup of its own. It is re-run on each call,
        // so items appear once the popup draws.
        fun items() = windowNodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(label) }
        // The "+" of the activity's own window (a dialog shown over it has buttons near its own top too), level with
        // 搜索: the list's first row, once loaded, also starts near the top and reaches further right.
        fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }
        // Only the activity's first Compose root is searched, laid out first so its bounds are
        // current.
        val own = composeRoots(decor).first().also { it.measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode.tree()
        val search = own.first { it.config.getOrNull(SemanticsActions.OnClick)?.label == "搜索" }.boundsInRoot
        // The "+" shares the search button's exact top, and the rightmost clickable at that top is
        // taken.
        own.filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.top == search.top }
            .maxBy { it.boundsInRoot.right }.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { items().isNotEmpty() }
        items().last().config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun aGroupIsCreatedFromThePlusMenu() = parked {
        // Group ids from before, so only a new group with exactly the three members satisfies the
        // wait.
        val before = synchronized(store) { store.social.groups.keys.toSet() }
        val decor = start()
        plusMenu(decor, "发起群聊")
        waitFor { "发起群聊" in texts(decor) && "王五" in texts(decor) }
        clickTop(decor, "李四")
        clickTop(decor, "王五")
        click(decor, "确定（2）")
        val members = setOf(userId("13800000001"), userId("13800000002"), userId("13800000003"))
        waitFor { synchronized(store) { store.social.groups.values.any { it.id !in before && it.members.keys == members } } }
        // The new group's chat opens, named after its members.
        waitFor { "张三、李四、王五 (3)" in texts(decor) }
    }

    @Test
    fun aFaceToFaceGroupIsEnteredAndJoined() = parked {
        // Location permissions are granted and a fixed location is set, so the face-to-face page
        // can place the device.
        shadowOf(im.app.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        AMapLocationClient.fix = AMapLocation("gps").apply { latitude = 31.2304; longitude = 121.4737 }
        try {
            val decor = start()
            plusMenu(decor, "面对面建群")
            waitFor { "输入四个数字" in texts(decor) }
            // The four digits that the page asks for.
            type(decor, "2468")
            waitFor { "进入该群" in texts(decor) }
            click(decor, "进入该群")
            // Type 2 is the face-to-face group, and the signed-in user must now be among its
            // members.
            waitFor { synchronized(store) { store.social.groups.values.any { it.type == 2 && userId("13800000001") in it.members } } }
        } finally {
            // Cleared in finally, so later tests get no fixed location.
            AMapLocationClient.fix = null
        }
    }
}
