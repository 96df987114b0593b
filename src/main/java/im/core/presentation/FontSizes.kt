package im.core.presentation

/** The font-size levels the user can pick; a level's scale multiplies the system font scale. */
object FontSizes {
    class Level(val label: String, val scale: Float)

    val LEVELS = listOf(
        Level("小", 0.9f),
        Level("标准", 1.0f),
        Level("大", 1.1f),
        Level("较大", 1.2f),
        Level("特大", 1.3f),
    )

    fun clamp(level: Int): Int = level.coerceIn(0, LEVELS.lastIndex)
}
