/*
 * Each constant pairs a fixed long color value with a short label string.
 */
package im.core.presentation;

/**
 * One tile's badge: the [label] printed on it and the [color] behind it.
 */
public enum FileIcon
{
    WORD(4281040083L, "W"),
    EXCEL(4280261973L, "X"),
    PPT(4293421354L, "P"),
    PDF(4293215290L, "PDF"),
    ZIP(4292912422L, "ZIP"),
    TEXT(4286220441L, "TXT"),
    IMAGE(4281574364L, ""),
    VIDEO(4287523798L, ""),
    AUDIO(4293681038L, ""),
    APK(4282235770L, "APK"),
    OTHER(4288324526L, "");

    public final String label;

    public final long color;

    /**
     * Parameters come color first, then label, matching the order written in each constant above.
     */
    private FileIcon(long color, String label)
    {
        this.label = label;
        this.color = color;
    }
}
