/*
 * Writes a fixed value into one MutableState, choosing by classId among false, true, null or
 * flipping the current Boolean. Compose recomposes the code that read that state once it changes.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState

/** Sets, clears or toggles a single piece of UI state, picked by [classId]. */
class DriveScreensLambda5(
    val holder: MutableState<Any?>,
    val classId: Int,
) : Function0<Unit> {
  public override fun invoke() {
    when (classId) {
      0 -> {
        holder.value = false
        return
      }
      1 -> {
        // The flip requires the state to already hold a non-null Boolean, because null or any
        // other type makes the cast throw. True becomes false, and false becomes true.
        holder.value = !(holder.value as Boolean)
        return
      }
      2 -> {
        holder.value = true
        return
      }
      3 -> {
        holder.value = false
        return
      }
      4 -> {
        holder.value = !(holder.value as Boolean)
        return
      }
      5 -> {
        holder.value = false
        return
      }
      6 -> {
        // Branches 6–8, 10, 11, 15, 23, 24 and 27 and the else branch write null rather than
        // false. They therefore fit states whose value need not be a Boolean.
        holder.value = null
        return
      }
      7 -> {
        holder.value = null
        return
      }
      8 -> {
        holder.value = null
        return
      }
      9 -> {
        holder.value = false
        return
      }
      10 -> {
        holder.value = null
        return
      }
      11 -> {
        holder.value = null
        return
      }
      12 -> {
        holder.value = true
        return
      }
      13 -> {
        holder.value = true
        return
      }
      14 -> {
        holder.value = true
        return
      }
      15 -> {
        holder.value = null
        return
      }
      16 -> {
        holder.value = true
        return
      }
      17 -> {
        holder.value = false
        return
      }
      18 -> {
        holder.value = true
        return
      }
      19 -> {
        holder.value = true
        return
      }
      20 -> {
        holder.value = false
        return
      }
      21 -> {
        holder.value = false
        return
      }
      22 -> {
        holder.value = false
        return
      }
      23 -> {
        holder.value = null
        return
      }
      24 -> {
        holder.value = null
        return
      }
      25 -> {
        holder.value = true
        return
      }
      26 -> {
        holder.value = true
        return
      }
      27 -> {
        holder.value = null
        return
      }
      28 -> {
        holder.value = true
        return
      }
      else -> {
        // Any classId above 28 or below 0 clears the state to null.
        holder.value = null
        return
      }
    }
  }
}
