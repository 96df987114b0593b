/*
 * Exposes the entries list of Appearance$Mode, in that enum's declaration order.
 */
package im.core.presentation;

import java.util.Arrays;
import java.util.List;

public abstract class Appearance
{
    public static final List<Mode> MODES = Arrays.asList(Mode.values());

    /** Light, dark or following the system; key is the stored value, label the shown name. */
    public enum Mode {
        LIGHT("light", "浅色"),
        DARK("dark", "深色"),
        SYSTEM("system", "跟随系统");

        public final String key;
        public final String label;

        Mode(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }
}
