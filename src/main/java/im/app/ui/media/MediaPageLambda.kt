/*
 * Captures a file and cycle callback for Compose and renders the page that variant picks: PDF,
 * video, or HTML through UrlGuard.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags



import java.io.File

internal class MediaPageLambda(
	private val file: File,
	private val onCycle: () -> Unit,
	private val variant: Int,
) : (Composer, Int) -> Unit {

	override fun invoke(p1: Composer, p2: Int) {
		// Variants 0 and 2 both give PDF pages; 3 and any other value give HTML.
		when (variant) {
			0 -> (::PdfPages as (File, () -> Unit, Composer, Int) -> Unit)(file, onCycle, p1, updateChangedFlags(0x31))
			1 -> (::VideoPage as (File, () -> Unit, Composer, Int) -> Unit)(file, onCycle, p1, updateChangedFlags(0x31))
			2 -> (::PdfPages as (File, () -> Unit, Composer, Int) -> Unit)(file, onCycle, p1, updateChangedFlags(0x31))
			3 -> (::HtmlPage as (File, () -> Unit, Composer, Int) -> Unit)(file, onCycle, p1, updateChangedFlags(0x31))
			else -> (::HtmlPage as (File, () -> Unit, Composer, Int) -> Unit)(file, onCycle, p1, updateChangedFlags(0x31))
		}
	}
}
