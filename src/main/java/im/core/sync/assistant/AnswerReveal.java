/*
 * Holds the mutable counters for revealing one answer: characters shown, target characters, ticks
 * remaining and a finishing flag. Only finishTicks is fixed at construction.
 */
package im.core.sync.assistant;

/** 一次回复的逐字显示状态，按 tick 推进。 */
public final class AnswerReveal {
    /** 当前已露出的字符数。 */
    public int shown = 0;

    /** 目标字符数。 */
    public int target = 0;

    /** 剩余的 tick 数。 */
    public int ticksLeft = 0;

    /** 是否正在收尾。 */
    public boolean finishing = false;

    /** 收尾所用的 tick 数。 */
    public final int finishTicks;

    public AnswerReveal(int finishTicks) {
        this.finishTicks = finishTicks;
    }
}
