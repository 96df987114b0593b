/*
 * Holds one regex matching four dot-separated groups of one to three digits.
 */
package im.core.jsapi;

import kotlin.text.Regex;

public abstract class OriginRules {
    public static final Regex ipv4 = new Regex("^\\d{1,3}(\\.\\d{1,3}){3}$");
}
