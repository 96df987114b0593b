/*
 * Bundles an Intent with a name, an optional key and an optional app list.
 */
package im.app.ui.media

import android.content.Intent

import im.app.media.OpenWithCandidate
import java.util.ArrayList

class OpenWithRequest(
  @JvmField val view: Intent,
  @JvmField val name: String,
  @JvmField val key: String?,
  @JvmField val apps: ArrayList<OpenWithCandidate>?
)
