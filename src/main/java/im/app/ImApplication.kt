/*
 * Sets up process-wide services at startup: crash logging, a bridge from the core log to Android
 * logging, call notification channels, the dependency graph, and hooks for the process going
 * foreground or background and for default-network changes. It also serves as the singleton image
 * loader factory. Network image fetches use a dedicated OkHttp client derived from the graph's
 * client. State flows expose network availability, foreground visibility and pending notification
 * targets to the UI. The graph must be assigned in onCreate before any lifecycle callback, network
 * callback or image request reads it. Every account action first checks for a logged-in account
 * that is not closed.
 */
package im.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder
import coil3.memory.MemoryCache
import coil3.network.NetworkFetcher
import coil3.network.okhttp.asNetworkClient
import coil3.request.transitionFactory
import coil3.transition.Transition

import im.app.media.AttachmentImageInterceptor
import im.app.media.MediaThumb
import im.app.media.MediaThumbFetcher
import im.app.media.MediaThumbKeyer
import im.app.media.OriginalImageFetcher
import im.app.media.OriginalImageUrl
import im.app.notify.MessageNotifications
import im.app.wechat.WeChat
import im.core.jsapi.WeChatPay
import im.core.model.ImLog

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.Dispatcher
import okhttp3.OkHttpClient

import okio.Path.Companion.toOkioPath

class ImApplication :
    Application(),
    SingletonImageLoader.Factory {

    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var graph: AppGraph
        private set

    // 真实联网状态（ConnectivityManager）
    private val _networkAvailable = MutableStateFlow(true)
    /**
     * Starts as true until refreshNetwork in onCreate replaces it with the measured value; the
     * default-network callback then keeps it current.
     */
    val networkAvailable: StateFlow<Boolean> = _networkAvailable.asStateFlow()

    // 应用在前台(对用户可见)的可观察真实状态,由 ProcessLifecycle 驱动。
    val foreground = MutableStateFlow(false)

    /** 通知点击待打开的会话 cid(进程内)。 */
    val pendingOpenCid = MutableStateFlow<Long?>(null)

    /** 通知点击待处理的 uid(进程内)。 */
    val pendingOpenUid = MutableStateFlow<Long?>(null)

    /** 通知点击待打开的群事件 cid(进程内)。 */
    val pendingOpenEvent = MutableStateFlow<Long?>(null)

    /** 通知点击待打开的提醒(进程内)。 */
    val pendingOpenReminder = MutableStateFlow<Pair<Long, Long>?>(null)

    /** 通知点击待打开的用户(进程内)。 */
    val pendingOpenUser = MutableStateFlow<Long?>(null)

    // 图片加载用的独立 OkHttpClient:在共用 client 基础上调大并发上限(总 32 / 每 host 12)。
    private val imageCalls: OkHttpClient by lazy {
        // Built lazily on the first image request, so graph is already set by then; newBuilder
        // keeps the shared client's settings and connection pool, while the new Dispatcher gives
        // image calls their own queue limits.
        graph.okHttp.newBuilder()
            .dispatcher(
                Dispatcher().apply {
                    maxRequests = 32
                    maxRequestsPerHost = 12
                },
            )
            .build()
    }

    override fun newImageLoader(context: Context): ImageLoader {
        // The fetcher and interceptor lambdas read imageCalls and graph only when a request runs,
        // not when the loader is built.
        val builder = ImageLoader.Builder(context)
            .components {
                // 网络图片走图片专用的 OkHttpClient
                add(NetworkFetcher.Factory(networkClient = { imageCalls.asNetworkClient() }), Uri::class)
                // 附件图由拦截器借助文件签名改写请求
                add(AttachmentImageInterceptor { graph.fileSigner() })
                // 原图拉取
                add(OriginalImageFetcher(this@ImApplication) { imageCalls.asNetworkClient() }, OriginalImageUrl::class)
                // The keyer and the fetcher are both registered for MediaThumb, so thumbnails get
                // their own cache keys and loading path.
                add(MediaThumbKeyer(), MediaThumb::class)
                add(MediaThumbFetcher.Factory(context), MediaThumb::class)
                // AnimatedImageDecoder relies on the platform ImageDecoder from API 28, so older
                // devices use GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(AnimatedImageDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .memoryCache { MemoryCache.Builder().maxSizePercent(context, 0.25).build() }
            // 磁盘缓存:cacheDir/image_cache,固定上限 256MB
            .diskCache {
                // The cap is the fixed 256 × 1024 × 1024 = 268,435,456 bytes and does not scale
                // with free disk space.
                DiskCache.Builder().directory(cacheDir.resolve("image_cache").toOkioPath()).maxSizePercent(0.0).maxSizeBytes(256L * 1024 * 1024).build()
            }

        // 关闭默认过渡动画
        builder.transitionFactory(Transition.Factory.NONE)

        return builder.build()
    }

    override fun onCreate() {
        super.onCreate()
        // 进程级崩溃日志目录
        CrashLog.dir = File(filesDir, "crash")
        // init 放后台守护线程,不阻塞启动
        val appContext = applicationContext
        Thread({ CrashLog.init(appContext) }, "crash-log-init").apply { isDaemon = true }.start()
        // 装上进程级未捕获异常 handler,并把原 handler 交给它
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is read before the replacement is installed, so
        // CrashLog.handleUncaught receives the earlier handler and not this lambda.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            CrashLog.handleUncaught(previousHandler, thread, throwable)
        }
        // im-core 日志桥接到 android.util.Log;带异常的 E 级同时记入 CrashLog
        ImLog.sink = ImLog.Sink { level, tag, msg, e ->
            runCatching {
                // runCatching keeps a failing log call from reaching the code that logged. Levels
                // other than D/I/W/E are written as warnings with a "[?]" prefix.
                if (e == null) when (level) {
                    'D' -> android.util.Log.d(tag, msg)
                    'I' -> android.util.Log.i(tag, msg)
                    'W' -> android.util.Log.w(tag, msg)
                    'E' -> android.util.Log.e(tag, msg)
                    else -> android.util.Log.w(tag, "[?]$msg")
                } else when (level) {
                    'D' -> android.util.Log.d(tag, msg, e)
                    'I' -> android.util.Log.i(tag, msg, e)
                    'W' -> android.util.Log.w(tag, msg, e)
                    'E' -> android.util.Log.e(tag, msg, e)
                    else -> android.util.Log.w(tag, "[?]$msg", e)
                }
                // Only error-level entries that carry a throwable reach CrashLog. For example, an
                // E entry with tag "net" is recorded as "E/net: msg".
                if (level == 'E' && e != null) {
                    CrashLog.recordJvm(Thread.currentThread(), "$level/$tag: $msg", e)
                }
            }
        }
        // A failure here only logs a warning, and startup continues to build the graph.
        runCatching {
            MessageNotifications.ensureChannel(this)
            // Creating a channel whose id already exists only updates its name and description, so
            // the sound, vibration and importance set below apply only when the channel is first
            // created.
            getSystemService(NotificationManager::class.java)?.run {
                // 来电通道:高优先级,无声无震,锁屏公开可见
                createNotificationChannel(
                    NotificationChannel("call_incoming", "来电", NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "语音、视频通话的来电提醒"
                        // The null sound and disabled vibration keep this high-importance channel
                        // silent.
                        setSound(null, null)
                        enableVibration(false)
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    },
                )
                // 「通话中」通道:低优先级,静音
                createNotificationChannel(
                    NotificationChannel("call_ongoing", "通话中", NotificationManager.IMPORTANCE_LOW).apply {
                        description = "正在进行的语音、视频通话"
                        setSound(null, null)
                    },
                )
            }
            // 仅主进程:取消遗留的两条通知
            if (AppProcess.currentName(this) == packageName) {
                getSystemService(NotificationManager::class.java)?.run {
                    cancel(62001)
                    cancel(62002)
                }
            }
        }.onFailure { ImLog.w("ImApplication", "create notification channels failed", it) }
        // Assigned before the lifecycle observer and network callback are registered, because both
        // read graph.
        graph = AppGraph(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                runGuarded("wechat.onHostResumed") { WeChat.onHost(WeChatPay.HostEvent.RESUMED) }
            }

            override fun onStart(owner: LifecycleOwner) {
                // The process counts as foreground from onStart to onStop.
                foreground.value = true
                // Before privacy consent the updater is skipped; onPrivacyAgreedRun calls it once
                // consent is given.
                if (graph.privacyAgreed.value) runGuarded("updater.onResume") { graph.updater.onResume() }
                // 回到前台:通知已登录账号的客户端
                (graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account?.takeIf { !it.isClosed() }?.let { a ->
                    a.scope.launch { runGuarded("onForeground") { a.client.onForeground() } }
                }
                (graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account?.takeIf { !it.isClosed() }?.let { a ->
                    runGuarded("calls.onAppForeground") { a.calls.onAppForeground() }
                }
                // 从未成功同步过或距上次成功超过 30 分钟时触发一次块同步
                (graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account?.takeIf { !it.isClosed() }?.let { a ->
                    runGuarded("pageBlocks.onForeground") {
                        val pageBlocks = a.pageBlocks
                        // Triggers when lastSuccessAt is 0 (never synced) or when more than
                        // 1,800,000 ms (30 min) have passed. For example, a gap of 1,900,000 ms
                        // triggers, but 1,700,000 ms does not.
                        if (pageBlocks.lastSuccessAt == 0L || System.currentTimeMillis() - pageBlocks.lastSuccessAt > 1_800_000L) {
                            // trigger does not suspend; pulls already asked for are coalesced.
                            pageBlocks.trigger()
                        }
                    }
                }
                // 重启前台身份刷新:取消上一轮后重新启动
                runGuarded("identities.onForeground") {
                    // Cancelling first ensures at most one identity refresh job runs at a time.
                    graph.identityTicker?.cancel()
                    graph.identityTicker = graph.appScope.launch { onForegroundIdentities(graph) }
                }
                (graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account?.takeIf { !it.isClosed() }?.let { a ->
                    runGuarded("pcLogin.onForeground") {
                        a.pcLogin.refresh()
                        // refresh runs before the pendings signal is sent.
                        a.pcLogin.pendings.trySend(Unit)
                    }
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                runGuarded("wechat.onHostStopped") { WeChat.onHost(WeChatPay.HostEvent.STOPPED) }
                // The auth state is read again for each step below, so each step sees the current
                // login state.
                foreground.value = false
                // 进后台时补报已读
                (graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account?.takeIf { !it.isClosed() }?.let { a ->
                    runGuarded("onBackground") { a.client.sync.flushRead(null) }
                }
                (graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account?.takeIf { !it.isClosed() }?.let { a ->
                    runGuarded("calls.onAppBackground") { a.calls.onAppBackground() }
                }
                // 进后台:停前台身份刷新
                runGuarded("identities.onBackground") {
                    graph.identityTicker?.cancel()
                    // Cleared so that the next onStart's cancel call does nothing.
                    graph.identityTicker = null
                }
            }
        })
        // 跟随 Android 默认网络:记录真实联网状态,网络恢复时主动探测连接
        val cm = getSystemService(ConnectivityManager::class.java)!!
        fun refreshNetwork() {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // With no active network, getNetworkCapabilities(null) returns null and the state
            // becomes false; it becomes true only when the network has the INTERNET capability.
            _networkAvailable.value = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
        refreshNetwork()
        runCatching {
            // Follows only the system default network. onAvailable is also delivered right after
            // registration when a default network already exists.
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) {
                    // Set to true without checking the INTERNET capability, unlike refreshNetwork.
                    _networkAvailable.value = true
                    // 网络有了就探测一次连接
                    (graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account?.takeIf { !it.isClosed() }?.client?.connection?.probe()
                }

                // Losing the default network does not close the connection while another network
                // is still active; only an empty activeNetwork closes the session, with code 4003.
                override fun onLost(n: Network) {
                    _networkAvailable.value = false
                    // 已无任何活跃网络时关闭当前连接
                    if (cm.activeNetwork == null) {
                        (graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account?.takeIf { !it.isClosed() }?.client?.connection?.active
                            ?.session?.close(4003, "network lost")
                    }
                }
            })
        }.onFailure { e -> ImLog.w("ImApplication", "register network callback failed", e) }
    }

    // 用户同意隐私政策:记下同意版本与时间,恢复会话、刷新文件基址并通知 updater。已同意则不做任何事。
    internal fun onPrivacyAgreedRun() {
        // The early return makes repeated calls have no effect.
        if (graph._privacyAgreed.value) return
        // commit writes synchronously, so the consent record is stored before the session is
        // restored.
        graph.context.getSharedPreferences("privacy", Context.MODE_PRIVATE)
            .edit().putInt("agreed_version", 8).putLong("agreed_at", System.currentTimeMillis()).commit()
        graph._privacyAgreed.value = true
        // restoreSession runs before the base-URL refresh is launched and before the updater is
        // resumed.
        graph.restoreSession()
        graph.appScope.launch { graph.authConfig() } // 补拉文件服务基址
        graph.updater.onResume()
    }

}

// 执行 block:取消异常继续抛出,其余异常记为 "<name> failed"。
private inline fun runGuarded(name: String, block: () -> Unit) {
    // Being inline, the block may call suspend functions when the caller is suspending, as in
    // onForegroundIdentities. CancellationException is rethrown so coroutine cancellation still
    // propagates. Throwables that are not Exceptions are not caught.
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ImLog.e("ImApplication", "$name failed", e)
    }
}

// 回到前台时刷新账号身份信息。
internal suspend fun onForegroundIdentities(graph: AppGraph) {
    // When the ticker job is cancelled on onStop, the CancellationException passes through
    // runGuarded, so the pull stops and is not logged as a failure.
    runGuarded("identities.pull") { graph.requestIdentityRefresh() }
}
