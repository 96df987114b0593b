/*
 * Holds plain data for a usage bar chart: bar heights, grid lines at fractional positions, an
 * optional limit line, and axis labels.
 */
package im.core.presentation

/**
 * 助手用量界面的图表数据。
 */
object AssistantUsageUi {

    data class GridLine(val fraction: Float, val label: String)

    /** 柱状图：柱高、网格线、可选的限额线和横轴标签。 */
    data class BarChart(
        val bars: ArrayList<Float>,
        val grid: List<GridLine>,
        val limit: GridLine?,
        val axis: List<String>,
    )

}
