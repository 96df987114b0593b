/*
 * Runs one of several no-argument actions on a single shared state slot, chosen by `$id` when the
 * object is built. Most ids write true, false or null, or flip a Boolean. Id 1 stores a failed
 * conversion, id 17 reads the flag, and ids outside 0 to 28 increment a number. Each id must be
 * paired with a state of the matching type, because the casts throw otherwise.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState

import im.core.presentation.FilePreviews

/** Callbacks that update [state]; `$id` picks which one. Id 17 returns the flag instead of changing it. */
internal class MediaPickerLambda11(
    private val state: MutableState<Any?>,
    private val `$id`: Int,
) : () -> Any? {
    /**
     * Returns Unit for every id except 17, so callers that ignore the result can treat all ids
     * alike.
     */
    override fun invoke(): Any? {
        when (`$id`) {
            // Flips the value; a null or non-Boolean value makes the cast throw.
            0 -> { state.value = !(state.value as Boolean)
            }
            // Replaces the value with a failure built from the shared conversion error.
            1 -> { state.value = Convert.Failed(FilePreviews.convertError(17002))
            }
            2 -> { state.value = false
            }
            3 -> { state.value = false
            }
            4 -> { state.value = null
            }
            5 -> { state.value = true
            }
            6 -> { state.value = null
            }
            7 -> { state.value = !(state.value as Boolean)
            }
            8 -> { state.value = null
            }
            9 -> { state.value = false
            }
            10 -> { state.value = !(state.value as Boolean)
            }
            11 -> { state.value = false
            }
            12 -> { state.value = true
            }
            13 -> { state.value = true
            }
            14 -> { state.value = !(state.value as Boolean)
            }
            15 -> { state.value = !(state.value as Boolean)
            }
            16 -> { state.value = !(state.value as Boolean)
            }
            // Returns early, so the flag is read and nothing is written.
            17 -> { return state.value as Boolean
            }
            18 -> { state.value = false
            }
            19 -> { state.value = null
            }
            20 -> { state.value = false
            }
            21 -> { state.value = false
            }
            22 -> { state.value = false
            }
            23 -> { state.value = null
            }
            24 -> { state.value = true
            }
            25 -> { state.value = true
            }
            26 -> { state.value = !(state.value as Boolean)
            }
            27 -> { state.value = true
            }
            28 -> { state.value = null
            }
            else -> {
                // Every other id, including negative ones, counts up, for example 3 becomes 4; a
                // Long is narrowed to Int before the add.
                state.value = (state.value as Number).toInt() + 1
            }
        }
        return Unit
    }
}
