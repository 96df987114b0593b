/*
 * Decides which app opens a file. show() builds a preference key from the file name or MIME type
 * and queries matching activities on the IO dispatcher. It then either launches the remembered
 * default directly or publishes a sorted OpenWithRequest through the observable request property.
 * launch() is the dispatch step shared by the remembered path and candidate taps. It records usage
 * only after a successful start, so the recent order used by later show() calls reflects only
 * launches that succeeded. neverEqualPolicy makes even an equal request notify observers again.
 */
package im.app.ui.media

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue

import im.app.media.OpenWithApps
import im.app.media.OpenWithCandidate
import im.app.ui.components.Toasts
import im.app.ui.components.start
import im.core.model.ImLog
import im.core.presentation.OpenWithApp

import java.text.Collator
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 「打开方式」的交互状态：决策链（记住的默认应用 / 最近使用 / 字典序）、候选枚举、分派 + 记录使用。
 */
internal class OpenWithState(private val context: Context, internal val apps: OpenWithApps, private val iconPx: Int) {
    /** 待选弹层请求（null = 不显示弹层）。 */
    var request: OpenWithRequest? by mutableStateOf(null, neverEqualPolicy())

    /** 候选列表点击的分派器：按 [component] 构建目标 intent 并启动；成功后记录使用，失败时提示没有可用应用。 */
    fun launch(view: Intent, component: String) {
        // unflattenFromString gives null for a malformed string, and that case ends in the same
        // toast as a failed start, with nothing recorded.
        val name = ComponentName.unflattenFromString(component)
        val intent = if (name != null) Intent(view).setComponent(name) else null
        if (intent == null) {
            Toasts.show("没有可以打开该文件的应用")
            return
        }
        // 启动失败 = toast，不记录使用
        try {
            context.startActivity(intent)
            apps.markUsed(component)  // 仅成功启动后记录
        } catch (e: ActivityNotFoundException) {
            Toasts.show("没有可以打开该文件的应用")
        } catch (e: SecurityException) {
            ImLog.sink.log('W', "OpenWith", "start blocked: $component", e)
            Toasts.show("没有可以打开该文件的应用")
        }
    }

    /**
     * 枚举能处理 [intent] 的应用：有记住的默认应用则直接启动，否则按最近使用 + 字典序排序后弹出选择层。
     * 偏好 key = 合法扩展名，否则为 `mime:` + 规范化 mime。
     */
    suspend fun show(intent: Intent, name: String, mime: String) {
        // substringAfterLast with the "" default means a name without a dot yields an empty
        // extension, e.g. "Report.PDF" gives "pdf" but "README" gives "".
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val key = if (ext.length in 1..10 && ext.all { it.isLetterOrDigit() })
            ext else "mime:" + (mime.trim().lowercase(Locale.ROOT).substringBefore(';').trim().ifEmpty { "*/*" })
        val found = withContext(Dispatchers.IO) {
            val packageManager = apps.app.packageManager
            val resolved: List<ResolveInfo> = try {
                // API 33 added the ResolveInfoFlags overload. MATCH_DEFAULT_ONLY keeps only
                // activities that accept CATEGORY_DEFAULT, which implicit starts require.
                if (Build.VERSION.SDK_INT >= 33) {
                    packageManager.queryIntentActivities(
                        intent,
                        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                    )
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                }
            } catch (e: Exception) {
                // A failed query counts as zero candidates, so it ends in the toast below rather
                // than propagating.
                ImLog.sink.log('W', "OpenWithApps", "query apps failed", e)
                emptyList()
            }
            // 排除自身与未导出的 Activity；标签为空时退回包名，图标加载失败时为 null
            resolved.mapNotNull { info ->
                val activityInfo = info.activityInfo ?: return@mapNotNull null
                if (activityInfo.packageName == apps.app.packageName || !activityInfo.exported) return@mapNotNull null
                // The flattened component string is the single identity used for de-duplication,
                // remembered defaults and recent ranking.
                val component = ComponentName(activityInfo.packageName, activityInfo.name).flattenToString()
                val label = runCatching { info.loadLabel(packageManager).toString() }
                    .getOrDefault("")
                    .ifBlank { activityInfo.packageName }
                // A failed icon load keeps the candidate with a null icon instead of dropping it.
                val icon = runCatching { info.loadIcon(packageManager)?.let { OpenWithApps.bitmapOf(it, iconPx) } }
                    .getOrNull()
                OpenWithCandidate(OpenWithApp(component, label), icon)
            }.distinctBy { it.app.component }
        }
        if (found.isEmpty()) {
            Toasts.show("没有可以打开该文件的应用")
            return
        }

        // 记住的默认应用仍在候选中 → 直接启动
        val remembered = apps.prefs.getString("d:$key", null)
        val entries = found.map { it.app }
        val preferred = if (!remembered.isNullOrEmpty()) entries.firstOrNull { it.component == remembered } else null
        if (preferred != null) {
            launch(intent, preferred.component)
            return
        }

        // 最近使用过的按使用顺序在前，其余按中文字典序
        val recent = apps.recent()
        val unique = found.map { it.app }.distinctBy { it.component }
        // Each component maps to its position in recent(). With recent = [B, A], B ranks 0 and A
        // ranks 1, so B precedes A and all unranked apps follow in collator label order.
        val rank = recent.withIndex().associate { it.value to it.index }
        val (used, rest) = unique.partition { it.component in rank }
        val collator = Collator.getInstance(Locale.CHINA)
        val ranked = used.sortedBy { rank[it.component] } +
            rest.sortedWith { a, b -> collator.compare(a.label, b.label) }
        // This maps the ranked components back to full candidates carrying icons. found is already
        // distinct, so each lookup hits exactly one entry.
        val byComponent = found.associateBy { it.app.component }
        request = OpenWithRequest(intent, name, key, ArrayList(ranked.map { it.component }.mapNotNull { byComponent[it] }))
    }
}
