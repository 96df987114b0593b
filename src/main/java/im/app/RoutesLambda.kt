/*
 * Bundles many small single-argument lambdas into one class and picks the body from the classId
 * given at construction. Each branch casts its argument to the type it expects, so the wrong type
 * throws ClassCastException. The branches cover query-fragment building, navigation options that
 * pop back to the scan or home destinations, creating an object from CreationExtras, integer
 * mapping, id extraction, Json settings, file filtering, hex formatting and running a stop
 * callback.
 */
package im.app

import android.net.Uri

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder

import im.core.model.GroupMember

import java.io.File

import kotlinx.serialization.json.JsonBuilder

internal class RoutesLambda(private val classId: Int) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            // Turns a key/value pair into a query fragment. Only the value is encoded, so ("q", "a
            // b") gives "&q=a%20b".
            0 -> { 
                p1 as Pair<String, String>
                return "&${p1.first}=${Uri.encode(p1.second)}"
            }
            1 -> { 
                // Pops the back stack up to and including scan, so scan is gone once the new
                // destination opens.
                with(p1 as NavOptionsBuilder) {
                popUpTo("scan") { 
                    inclusive = true 
                }
            }
            }
            2 -> { 
                with(p1 as NavOptionsBuilder) {
                popUpTo("scan") { 
                    inclusive = true 
                }
            }
            }
            3 -> { 
                with(p1 as NavOptionsBuilder) {
                popUpTo("scan") { 
                    inclusive = true 
                }
            }
            }
            // Sets up a popUpTo block directly, so the target destination is popped along with
            // everything above it.
            4 -> { 
                with(p1 as PopUpToBuilder) {
                    inclusive = true
                }
            }
            5 -> { 
                with(p1 as PopUpToBuilder) {
                    inclusive = true
                }
            }
            6 -> { 
                with(p1 as PopUpToBuilder) {
                    inclusive = true
                }
            }
            7 -> { 
                with(p1 as PopUpToBuilder) {
                    inclusive = true
                }
            }
            8 -> { 
                with(p1 as PopUpToBuilder) {
                    inclusive = true
                }
            }
            9 -> { 
                with(p1 as PopUpToBuilder) {
                    inclusive = true
                }
            }
            10 -> { 
                with(p1 as PopUpToBuilder) {
                    inclusive = true
                }
            }
            11 -> { 
                with(p1 as NavOptionsBuilder) {
                popUpTo("scan") { 
                    inclusive = true 
                }
            }
            }
            12 -> { 
                with(p1 as NavOptionsBuilder) {
                popUpTo("scan") { 
                    inclusive = true 
                }
            }
            }
            // Clears the back stack up to and including home.
            13 -> { 
                with(p1 as NavOptionsBuilder) {
                popUpTo("home") { 
                    inclusive = true 
                }
            }
            }
            // Pops the entries above home but keeps home itself on the stack.
            14 -> { 
                with(p1 as NavOptionsBuilder) {
                popUpTo("home") { 
                    inclusive = false 
                }
            }
            }
            15 -> { 
                with(p1 as NavOptionsBuilder) {
                popUpTo("home") { 
                    inclusive = false 
                }
            }
            }
            // Builds a SavedStateHandle from the creation extras and wraps it in OneShotEntry.
            16 -> { 
                with(p1 as CreationExtras) {
                    OneShotEntry(createSavedStateHandle())
                }
            }
            17 -> { 
                // Returns the Int unchanged.
                p1 as Int
            }
            18 -> { 
                // Negates first, then divides by 4 with Int division that truncates toward zero:
                // 10 gives -2, and 3 gives 0.
                val release = p1 as Int
                -release / 4
            }
            19 -> { 
                val release = p1 as Int
                -release / 4
            }
            // Leaves the navigation options unchanged.
            20 -> { 
                p1 as NavOptionsBuilder
                Unit
            }
            // Maps a member to its userId.
            21 -> { 
                val release = p1 as GroupMember
                release.userId
            }
            22 -> { 
                val release = p1 as GroupMember
                release.userId
            }
            // Returns the Long unchanged.
            23 -> { 
                p1 as Long
            }
            // The Json instance skips keys it does not know and accepts input that is not strictly
            // formatted.
            24 -> { 
                with(p1 as JsonBuilder) {
                    ignoreUnknownKeys = true
                    isLenient = true
                }
            }
            // Accepts only regular files whose name does not end in .part, so directories and
            // .part files are excluded.
            25 -> { 
                p1 as File
                p1.isFile && !p1.name.endsWith(".part")
            }
            // Gives two lowercase hex digits per byte. A negative byte is formatted as its
            // unsigned value, so -1 gives "ff".
            26 -> { 
                "%02x".format(p1 as Byte)
            }
            27 -> { 
                "%02x".format(p1 as Byte)
            }
            // Rejects every file.
            28 -> { 
                p1 as File
                false
            }
            else -> { 
                // Any other id treats the argument as a no-argument function, calls it and returns
                // Unit.
                val stop = p1 as Function0<Any?>
                stop()
                Unit
            }
        }
    }
    
}
