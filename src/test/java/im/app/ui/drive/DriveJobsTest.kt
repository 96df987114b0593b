package im.app.ui.drive

import android.app.Activity
import android.app.Notification
import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import im.app.JobsTest
import im.app.MainActivity
import im.app.app
import im.app.idle
import im.app.nodes
import im.app.drive.DriveTransferService
import im.core.presentation.CardUi
import im.stub.server.Node
import im.stub.server.User
import im.stub.server.now
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import im.app.TestServer
import im.app.click
import im.app.signIn
import im.app.texts
import im.app.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The drive part's jobs from the home page: spaces, folders, node actions, trash, versions, access, sharing, transfers, picking for a chat. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriveJobsTest : JobsTest() {
    @Test
    fun driveTabShowsTheCompanySpace() {
        signIn()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The tab shows once the page blocks allow "drive", as the stand-in's seed does.
        waitFor { "云盘" in texts(decor) }
        click(decor, "云盘")
        // The tenant's company space (kind 5) is the drive home's main space.
        waitFor { "企业空间" in texts(decor) }
    }

    private val store get() = TestServer.server.store

    /** A file of [bytes] under [parent] on the server, added by [me]. */
    private fun file(parent: Node, me: User, name: String, bytes: ByteArray = name.toByteArray()): Node {
        val o = store.files.newObject(me.id, "file", name, "text/plain")
        store.files.put(o, bytes)
        return store.files.addFile(parent, name, o, me, "version")
    }

    private fun folder(parent: Node, me: User, name: String): Node =
        Node(store.id(), parent.spaceId, parent.id, 1, name, me.id).also { store.files.nodes[it.id] = it }

    /** The company space's root, emptied of what earlier tests left, with what [seed] adds. */
    private fun companyRoot(userId: Long, seed: (root: Node, me: User) -> Unit): Node = synchronized(store) {
        val me = store.users.getValue(userId)
        val sp = store.files.spaces.values.first { it.kind == 5 && it.tenantId == me.tenantId }
        store.files.nodes.values.removeIf { it.spaceId == sp.id && it.id != sp.rootId }
        store.files.nodes.getValue(sp.rootId).also { seed(it, me) }
    }

    /** Signs in, lets [seed] add nodes under the company space's root, then opens that space from the drive tab. */
    private fun openSpace(seed: (root: Node, me: User) -> Unit = { _, _ -> }): Triple<MainActivity, View, Node> {
        val session = signIn()
        val root = companyRoot(session.userId, seed)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = main.window.decorView
        waitFor { "云盘" in texts(decor) }
        click(decor, "云盘")
        waitFor { "企业空间" in texts(decor) }
        click(decor, "企业空间")
        waitFor { root.name in texts(decor) }
        return Triple(main, decor, root)
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    private fun SemanticsNode.shows(t: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true || children.any { it.shows(t) }

    /** The "more" button of the row showing [name]: it opens the node's action panel. */
    private fun more(decor: View, name: String) {
        waitFor { name in texts(decor) }
        val row = nodes(decor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(name) }.minBy { it.all().size }
        row.all().drop(1).first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The rightmost button of the title bar that shows [title]. */
    private fun barMenu(decor: View, title: String) {
        fun SemanticsNode.buttons() = all().drop(1).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && !it.shows(title) }
        val bar = nodes(decor).filter { it.shows(title) && it.buttons().isNotEmpty() }.minBy { it.all().size }
        bar.buttons().maxBy { it.boundsInRoot.right }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(decor: View, text: String) {
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        nodes(decor).last { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Clicks [text] once something clickable shows it. */
    private fun tap(decor: View, text: String) {
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(text) } }
        click(decor, text)
    }

    /** Clicks the last clickable node showing [text]: the page on top when the one under it shows the same. */
    private fun tapLast(decor: View, text: String) {
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(text) } }
        nodes(decor).last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(text) }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun aSpaceAndAFolderInItOpen() {
        val (_, decor, _) = openSpace { root, me -> file(folder(root, me, "项目资料"), me, "计划.txt") }
        tap(decor, "项目资料")
        waitFor { "计划.txt" in texts(decor) }
    }

    @Test
    fun aFolderIsCreatedFromTheFolderMenu() {
        val (_, decor, root) = openSpace()
        barMenu(decor, root.name)
        tap(decor, "新建文件夹")
        type(decor, "周报")
        tap(decor, "完成")
        waitFor { synchronized(store) { store.files.children(root.id).any { it.name == "周报" && it.kind == 1 } } }
        waitFor { "周报" in texts(decor) }
    }

    @Test
    fun aFolderIsRenamedFromItsMenu() {
        lateinit var n: Node
        val (_, decor, _) = openSpace { root, me -> n = folder(root, me, "旧名字") }
        more(decor, "旧名字")
        tap(decor, "重命名")
        type(decor, "新名字")
        tap(decor, "完成")
        waitFor { synchronized(store) { n.name == "新名字" } }
    }

    @Test
    fun aFileIsMovedAndAnotherCopiedIntoAFolder() {
        lateinit var archive: Node
        lateinit var a: Node
        lateinit var b: Node
        val (_, decor, root) = openSpace { r, me -> archive = folder(r, me, "归档"); a = file(r, me, "甲.txt"); b = file(r, me, "乙.txt") }
        more(decor, "甲.txt")
        tap(decor, "移动到")
        // The picker starts at the spaces the user may write to; the folder under it shows the space's name too.
        waitFor { "移动到此处" in texts(decor) }
        tapLast(decor, "企业空间")
        tap(decor, "归档")
        tap(decor, "移动到此处")
        waitFor { synchronized(store) { a.parentId == archive.id } }
        more(decor, "乙.txt")
        tap(decor, "复制到")
        waitFor { "复制到此处" in texts(decor) }
        tapLast(decor, "企业空间")
        tap(decor, "归档")
        tap(decor, "复制到此处")
        waitFor { synchronized(store) { store.files.children(archive.id).any { it.name == "乙.txt" } && b.parentId == root.id } }
    }

    @Test
    fun aFileIsDeletedToTheTrash() {
        lateinit var n: Node
        val (_, decor, _) = openSpace { root, me -> n = file(root, me, "废稿.txt") }
        more(decor, "废稿.txt")
        tap(decor, "删除")
        // The panel's cell asks first; the dialog's button deletes.
        waitFor { texts(decor).any { it.startsWith("删除「") } }
        click(decor, "删除")
        waitFor { synchronized(store) { n.trashedAt > 0 } }
    }

    @Test
    fun theTrashRestoresOneFileAndPurgesAnother() {
        lateinit var kept: Node
        lateinit var gone: Node
        val (_, decor, root) = openSpace { r, me ->
            kept = file(r, me, "留着.txt").apply { trashedAt = now(); trashedBy = me.id }
            gone = file(r, me, "不要了.txt").apply { trashedAt = now(); trashedBy = me.id }
        }
        barMenu(decor, root.name)
        tap(decor, "回收站")
        tap(decor, "留着.txt")
        tap(decor, "恢复")
        waitFor { synchronized(store) { kept.trashedAt == 0L } }
        tap(decor, "不要了.txt")
        tap(decor, "彻底删除")
        waitFor { "删除后无法恢复" in texts(decor) }
        click(decor, "删除")
        waitFor { synchronized(store) { gone.id !in store.files.nodes } }
    }

    @Test
    fun anOlderVersionIsRestoredAndAnotherDeleted() {
        lateinit var n: Node
        val (_, decor, _) = openSpace { root, me ->
            n = file(root, me, "方案.txt", ByteArray(100))
            file(root, me, "方案.txt", ByteArray(200))
            file(root, me, "方案.txt", ByteArray(300))
        }
        more(decor, "方案.txt")
        tap(decor, "历史版本")
        fun version(size: Long) {
            val label = CardUi.format(size)
            waitFor { texts(decor).any { it.startsWith(label) } }
            nodes(decor).filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Disabled) == null && n.all().any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text.startsWith(label) } == true } }
                .minBy { it.all().size }.config[SemanticsActions.OnClick].action!!.invoke()
            idle()
        }
        version(100)
        tap(decor, "恢复为此版本")
        waitFor { synchronized(store) { n.versions.size == 4 && store.files.obj(n)?.size == 100L } }
        version(200)
        tap(decor, "删除此版本")
        waitFor { synchronized(store) { n.versions.size == 3 && n.versions.none { store.files.objects[it.second]?.size == 200L } } }
    }

    @Test
    fun theChangeLogTellsWhoAddedAFile() {
        val (_, decor, _) = openSpace { root, me -> file(root, me, "纪要.txt") }
        more(decor, "纪要.txt")
        tap(decor, "动态")
        waitFor { texts(decor).any { "新建了「纪要.txt」" in it } }
    }

    @Test
    fun theAccessListShowsWhatAFileInheritsFromItsSpace() {
        val (_, decor, root) = openSpace { r, me -> file(r, me, "制度.txt") }
        more(decor, "制度.txt")
        tap(decor, "权限")
        waitFor { texts(decor).any { it == "来自「${root.name}」" } }
    }

    @Test
    fun aTeamSpaceMemberGetsAnotherRole() {
        val session = signIn()
        val peer = synchronized(store) { store.users.values.first { it.phone == "13800000002" && it.tenantId == store.users.getValue(session.userId).tenantId } }
        val team = synchronized(store) {
            store.files.space(2, "研发组", peer.tenantId, session.userId).apply {
                members[1 to session.userId] = 5 to session.userId
                members[1 to peer.id] = 2 to session.userId
            }
        }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "云盘" in texts(decor) }
        click(decor, "云盘")
        tap(decor, "研发组")
        // The folder's title and subtitle both name the team space.
        waitFor { texts(decor).count { it == "研发组" } >= 2 }
        barMenu(decor, "研发组")
        tap(decor, "空间成员")
        waitFor { "可下载" in texts(decor) }
        tap(decor, "可下载")
        tap(decor, "可编辑")
        tap(decor, "确定")
        waitFor { synchronized(store) { team.members[1 to peer.id]?.first == 4 } }
    }

    @Test
    fun aSharedFileReachesThePeerAsACard() {
        lateinit var n: Node
        val (_, decor, _) = openSpace { root, me -> n = file(root, me, "合同.txt") }
        more(decor, "合同.txt")
        tap(decor, "分享")
        // 李四 works in 研发部, a department of the org chart the picker starts at.
        waitFor { texts(decor).any { it.startsWith("研发部（") } }
        click(decor, texts(decor).first { it.startsWith("研发部（") })
        tap(decor, "李四")
        tap(decor, "确定")
        // The role sheet: "可下载" is preselected, with the card switch on.
        waitFor { "同时发送分享卡片" in texts(decor) }
        click(decor, "确定")
        val peer = synchronized(store) { store.users.values.first { it.phone == "13800000002" && it.tenantId == n.let { store.files.spaces.getValue(it.spaceId).tenantId } } }
        waitFor { synchronized(store) { n.acl[1 to peer.id]?.first == 2 } }
        waitFor { synchronized(store) { store.single(n.createdBy, peer.id).msgs.any { it.type == "card" && "合同.txt" in it.content.toString() } } }
    }

    @Test
    fun aDownloadAndAnUploadShowInTheTransferListUntilCleared() {
        val picked = File(app().cacheDir, "camera/上传.txt").apply { parentFile!!.mkdirs(); writeText("uploaded from the phone") }
        val dropped = File(app().cacheDir, "camera/取消.txt").apply { writeText("cancelled on its way") }
        lateinit var dl: Node
        val (main, decor, root) = openSpace { r, me -> dl = file(r, me, "下载.txt") }
        // The stand-in holds the bytes on their way to storage, so the uploads keep running until it lets them go.
        val hold = CountDownLatch(1).also { TestServer.server.holdUploads = it }
        // Two uploads from the folder's menu: the system picker answers with two phone files.
        barMenu(decor, root.name)
        tap(decor, "上传文件")
        val request = shadowOf(main).nextStartedActivityForResult
        val (uri, uri2) = listOf(picked, dropped).map { f ->
            // The phone's document provider hands over the file's bytes.
            FileProvider.getUriForFile(app(), "com.jk.im.files", f).also { shadowOf(app().contentResolver).registerInputStream(it, f.inputStream()) }
        }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri).apply { clipData = ClipData.newRawUri(null, uri2) })
        // While transfers run, the engine hands them on to the drive's foreground service, which shows it is preparing them.
        waitFor { generateSequence { shadowOf(app()).nextStartedService }.any { it.component?.className == DriveTransferService::class.java.name } }
        val service = Robolectric.buildService(DriveTransferService::class.java).create().startCommand(0, 1)
        check(shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == "正在准备…")
        service.destroy()
        more(decor, "下载.txt")
        // Trashed on the server meanwhile, the file cannot be fetched: the download fails.
        synchronized(store) { dl.trashedAt = now() }
        tap(decor, "下载")
        // The panel runs its action once it has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        tap(decor, "传输列表")
        // Both uploads run, showing their bytes: a tap on a row pauses it, its close button cancels (and forgets) it.
        waitFor { texts(decor).count { " / " in it } == 2 }
        click(decor, "上传.txt")
        waitFor { "已暂停" in texts(decor) }
        more(decor, "取消.txt")
        waitFor { "取消.txt" !in texts(decor) }
        // Let go, the paused upload is resumed by a tap and runs to its end.
        TestServer.server.holdUploads = null
        hold.countDown()
        click(decor, "上传.txt")
        waitFor { "已上传" in texts(decor) }
        waitFor { synchronized(store) { store.files.children(root.id).any { it.name == "上传.txt" && store.files.size(it) == picked.length() } } }
        check(synchronized(store) { store.files.children(root.id).none { it.name == "取消.txt" } })
        tap(decor, "下载")
        waitFor { "文件不存在或没有权限" in texts(decor) }
        // Back on the server, a tap on the failed row resumes it.
        synchronized(store) { dl.trashedAt = 0L }
        click(decor, "下载.txt")
        waitFor { "已下载" in texts(decor) }
        click(decor, "清除已完成")
        waitFor { "没有下载任务" in texts(decor) }
    }

    @Test
    fun driveFilesArePickedAndSentToAChat() {
        val session = signIn()
        val peer = synchronized(store) { store.users.values.first { it.phone == "13800000002" && it.tenantId == store.users.getValue(session.userId).tenantId } }
        val conv = synchronized(store) { store.single(session.userId, peer.id) }
        val root = companyRoot(session.userId) { r, me -> file(r, me, "报表.csv") }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更多" } }
        nodes(decor).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更多" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        // The home page's "云盘" tab may still be in the tree under the chat: the panel's entry is the later one.
        waitFor { "文件" in texts(decor) }
        tapLast(decor, "云盘")
        tapLast(decor, "企业空间")
        tap(decor, "报表.csv")
        tap(decor, "发送（1）")
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.type == "file" && "报表.csv" in it.content.toString() } } }
    }
}
