/*
 * Turns assistant memories into what memory screens show, and checks edits before saving. Each
 * memory maps to a Category, either built-in or custom-named. options and filters build the picker
 * and section lists from those categories. save trims the input, measures it in code points, and
 * compares it with the stored memory.
 */
package im.core.presentation

import im.core.protocol.AssistantMemory
import im.core.protocol.AssistantMemoryChange
import java.time.Instant
import java.time.ZoneId

/** Pure presentation rules for assistant memory editing. */
object AssistantMemoryUi {
    /**
     * Built-in kinds; any other kind counts as custom, named by the memory's kindName.
     */
    val KINDS = listOf("pref", "profile", "routine", "ongoing")

    /** The shared reading order for memory screens: pinned first, then newest effective time, then id. */
    val order = compareBy<AssistantMemory> { !it.pinned }.thenBy { -it.updatedAt }.thenBy { -it.id }

    /** The source chips, in the order the page draws them. */
    val SOURCE_FILTERS = listOf("" to "全部", "said" to "你说的", "auto" to "自动记的", "tidy" to "整理过")

    data class Category(
        val kind: String,
        val name: String = "",
    ) {
        val title: String
            get() = when (kind) {
                "pref" -> "偏好"
                "profile" -> "身份与工作"
                "routine" -> "常做的事"
                "ongoing" -> "进行中的事"
                else -> name.ifEmpty { "其他" }
            }

        companion object {
            /**
             * A custom category with a blank name, which save refuses and filters shows as its own
             * last section.
             */
            val OTHER = Category("custom")
        }
    }

    data class Filter(val category: Category?, val label: String)
    data class ChangeCard(val main: AssistantMemoryChange, val merged: List<String>, val ids: List<Long?>)

    /** The outcome of reversing a change card. */
    enum class Invert { Ok, Gone, Offline }

    sealed interface Save {
        data class Submit(val category: Category, val title: String, val text: String, val pinned: Boolean) : Save
        data object Unchanged : Save
        data object NoKindName : Save

        /** [hint] is the limit *as the user counts it* — the title and text have different limits. */
        data class TooLong(val hint: String) : Save
        data object Empty : Save
    }

    /**
     * Built-in kinds drop kindName, so they compare equal to the entries of KINDS.map(::Category);
     * custom names are trimmed so padded names merge.
     */
    fun category(m: AssistantMemory): Category = if (m.kind in KINDS) {
        Category(m.kind)
    } else {
        Category("custom", m.kindName.trim())
    }

    /**
     * Built-in kinds always come first, in KINDS order, followed by each distinct named custom
     * category sorted by name; unnamed custom ones are left out.
     */
    fun options(items: List<AssistantMemory>): List<Category> = KINDS.map(::Category) +
        items.map(::category).filter { it.kind == "custom" && it.name.isNotEmpty() }
            .distinct()
            .sortedWith(compareBy({ it.name }, { it.title }))

    /** Page sections the user would actually navigate between. */
    fun filters(items: List<AssistantMemory>): List<Filter> {
        val have = items.map(::category).toSet()
        // Keeps only sections that hold at least one memory, with OTHER last; memories that are
        // all pref give one section, so no filter row is drawn.
        val sections = (options(items) + Category.OTHER).filter(have::contains)
        return if (sections.size <= 1) emptyList() else listOf(Filter(null, "全部 ${items.size}")) + sections.map { Filter(it, it.title) }
    }

    fun source(source: String): String = when (source) {
        "said" -> "你说的"
        "auto" -> "自动记的"
        "tidy" -> "整理过"
        else -> "你改过"
    }

    /**
     * A date in the same calendar year as now, in the given zone, shows month and day only;
     * otherwise the year is prefixed.
     */
    fun date(timeMillis: Long, nowMillis: Long, zone: ZoneId): String {
        val date = Instant.ofEpochMilli(timeMillis).atZone(zone).toLocalDate()
        val currentYear = Instant.ofEpochMilli(nowMillis).atZone(zone).year
        return if (date.year == currentYear) "${date.monthValue}月${date.dayOfMonth}日" else "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
    }

    /** Plain text, as counted: 'a' and '😀' are one each. */
    fun length(text: String): Int = text.codePointCount(0, text.length)

    /** The longest [limit]-character head of [text] — by count, matching the counter. */
    fun clamp(limit: Int, text: String): String =
        if (length(text) <= limit) text else text.substring(0, text.offsetByCodePoints(0, limit))

    /**
     * Checks run in order and the first failure wins; pinned text has a tighter 100 limit than the
     * 500 for unpinned, so 150 characters fails only when pinned.
     */
    fun save(memory: AssistantMemory, category: Category, title: String, text: String, pinned: Boolean): Save {
        val normalized = Category(category.kind, category.name.trim())
        val value = text.trim()
        val heading = title.trim()
        return when {
            normalized == Category.OTHER -> Save.NoKindName
            value.isEmpty() -> Save.Empty
            length(heading) > 20 -> Save.TooLong("最多 20 字")
            pinned && length(value) > 100 -> Save.TooLong("最多 100 字")
            length(value) > 500 -> Save.TooLong("最多 500 字")
            // The comparison uses the trimmed input, so an edit that only adds surrounding spaces
            // counts as Unchanged.
            memory.text == value && memory.title == heading && memory.pinned == pinned && category(memory) == normalized -> Save.Unchanged
            else -> Save.Submit(normalized, heading, value, pinned)
        }
    }
}
