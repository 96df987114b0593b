package im.app.ui.chat;

/** 摘要卡对自身高度的一次探测结果。 */
public final class FoldProbe {
    /** 完整自然高度，px。 */
    public int full;
}
