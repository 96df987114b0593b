/*
 * Coalesces concurrent signing requests for file keys into batched calls to the signing API,
 * caching results and remembering denied keys for a while. signed queues each uncached key in
 * waiting and starts one delayed flush per window. flush drains waiting, signs it in chunks,
 * updates the cache, denials and expired marks, then completes each caller's deferred. The maps
 * and flushJob are only touched under lock, while the network call runs outside it.
 */
package im.core.sync

import im.core.protocol.SignedFile
import im.data.network.FileApiImpl
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 批量文件签名器。收集在途单签请求，攒批后一次 [FileApiImpl.sign] 调用拿到所有 URL。
 */
class FileSigner(
    private val api: FileApiImpl,
    private val scope: CoroutineScope,
    /** 过期标记；被标记的 key 再次 sign 时直接抛 [FileExpiredException]。 */
    private val expired: SendChain,
) {

    data class Config(
        /** 攒批窗口 ms（首条到了等 N ms） */
        val batchWindowMs: Long = 30,
        /** 一次最多签多少条 */
        val maxBatch: Int = 100,
        /** 过期前多久算需要刷新 ms */
        val refreshBeforeMs: Long = 3600_000,
        /** denied URL 的缓存期 ms */
        val deniedTtlMs: Long = 300_000,
    )

    /**
     * Always the defaults, since nothing passes a Config: a 30 ms window, chunks of at most 100
     * keys, a one-hour refresh margin and five-minute denials.
     */
    private val config = Config()
    private val lock = Any()
    private val cache = HashMap<String, SignedFile>()
    private val deniedUntil = HashMap<String, Long>()
    private val waiting = LinkedHashMap<String, CompletableDeferred<SignedFile?>>()
    private var flushJob: Job? = null

    /**
     * 签名一个 key，返回签名后的 URL。同批内多次调用同一 key 共用同一个 deferred。
     *
     * 缓存命中直接返回；否则加入等待表，攒批窗口结束后统一 [FileApiImpl.sign]。
     * 服务端 denied 的 key 返回 null。
     *
     * @throws FileExpiredException 该 key 已被标记过期。
     */
    suspend fun sign(key: String): String? = signed(key)?.signedUrl

    /**
     * 签名一个 key，返回整包 [SignedFile]。
     *
     * @throws FileExpiredException 该 key 已被标记过期。
     */
    suspend fun signed(key: String): SignedFile? {
        if (expired.isKnown(key)) throw FileExpiredException(key)
        val deferred: CompletableDeferred<SignedFile?>
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // A cached entry is served only while now is before expiresAt minus refreshBeforeMs;
            // with expiresAt 10,000,000 it is served until 6,400,000, then the key is re-signed.
            cache[key]?.let { entry ->
                if (now < entry.expiresAt - config.refreshBeforeMs) return entry
            }
            // A denied key answers null without a request until its deadline passes.
            if ((deniedUntil[key] ?: 0L) > now) return null
            deferred = waiting.getOrPut(key) { CompletableDeferred() }
            // Only the first caller after a flush launches the job; later callers in the window
            // just join waiting, and a repeated key reuses its deferred.
            if (flushJob == null) {
                flushJob = scope.launch {
                    delay(config.batchWindowMs)
                    flush()
                }
            }
        }
        val entry = deferred.await()
        // The sentinel is compared by identity, so only keys found expired in a flush throw; null
        // means denied or missing.
        if (entry === expiredMark) throw FileExpiredException(key)
        return entry
    }

    /** 该 url 是否已被标记过期。 */
    fun isExpired(url: String): Boolean = expired?.isKnown(url) == true

    private suspend fun flush() {
        val batch: Map<String, CompletableDeferred<SignedFile?>>
        synchronized(lock) {
            // Clearing flushJob and draining waiting in one locked step makes any later request
            // start a new window.
            flushJob = null
            batch = LinkedHashMap(waiting)
            waiting.clear()
        }
        // With 250 waiting keys this makes calls of 100, 100 and 50; a failure in one chunk does
        // not stop later chunks.
        for (chunk in batch.keys.chunked(config.maxBatch)) {
            try {
                val resp = api.sign(chunk)
                val now = System.currentTimeMillis()
                val byKey = resp.items.associateBy { it.url }
                // A key counts as expired only if it was in this chunk and was not also signed.
                val expiredNow = resp.expired.filter { it in chunk && it !in byKey }.toSet()
                if (expiredNow.isNotEmpty()) expired.mark(expiredNow)
                synchronized(lock) {
                    for (item in resp.items) {
                        cache[item.url] = item
                    }
                    for (key in chunk) {
                        // Keys neither signed nor expired are cached as denied for deniedTtlMs.
                        if (key !in byKey && key !in expiredNow) {
                            deniedUntil[key] = now + config.deniedTtlMs
                        }
                    }
                }
                for (key in chunk) {
                    // sentinel 区分 "已过期" 与 "暂时缺失"。
                    val value = batch.getValue(key)
                    if (key in expiredNow) value.complete(expiredMark)
                    else value.complete(byKey[key])
                }
            } catch (e: CancellationException) {
                // 先让本批所有等待者失败，再重新抛出取消。
                for (value in batch.values) {
                    value.completeExceptionally(
                        IOException("file signing cancelled"),
                    )
                }
                throw e
            } catch (e: Exception) {
                // 签名失败：以同一异常完成本批所有等待者。
                for (key in chunk) {
                    // Nothing is cached for a failed chunk, so the next request for these keys
                    // signs again.
                    batch.getValue(key).completeExceptionally(e)
                }
            }
        }
    }

    /** 从缓存中移除该 url 的签名结果。 */
    fun invalidate(url: String) {
        // Denials and expired marks stay in place.
        synchronized(lock) { cache.remove(url) }
    }

    /**
     * 过期哨兵——与 `null`（"暂时缺失"）区分开。用对象身份比较，
     * 不会与任何真实 [SignedFile] 混淆。
     */
    private val expiredMark = SignedFile()
}
