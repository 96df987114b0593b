/*
 * Captures a text file, size flag and resume callback for a later TextPages call from Compose;
 * each variant passes the same fixed changed flags and ignores the caller's p2.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags


import java.io.File

internal class TextPagesLambda(
	private val file: File,
	private val large: Boolean,
	private val photoResume: () -> Unit,
	private val variant: Int,
) : (Composer, Int) -> Unit {

	override fun invoke(p1: Composer, p2: Int) {
		when (variant) {
			0 -> (::TextPages as (File, Boolean, () -> Unit, Composer, Int) -> Unit)(file, large, photoResume, p1, updateChangedFlags(0x181))
			else -> (::TextPages as (File, Boolean, () -> Unit, Composer, Int) -> Unit)(file, large, photoResume, p1, updateChangedFlags(0x181))
		}
	}
}
