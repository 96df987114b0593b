/*
 * Groups the workbench's section and entry-grid display types; their app lists are untyped.
 */
package im.core.presentation

class Workbench {

    /** 工作台一个分区：标题 + 应用列表。 */
    data class Section(val title: String, val apps: List<*>)

    /** 入口网格：应用列表 + 是否显示更多入口 + 更多入口是否亮点。 */
    data class Grid(val apps: List<*>, val more: Boolean, val moreDot: Boolean)
}
