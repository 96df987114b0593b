/*
 * Holds a fixed two-entry list of host-name suffix strings, built once when the class loads.
 */
package im.core.presentation;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class Captcha
{
    public static final List SUFFIXES =
        CollectionsKt.listOf(new String[]{
            "captcha.qcloud.com", "captcha.gtimg.com"});
}
