/*
 * A single Function1 merges argument declarations and NavOptions callbacks of the account graph,
 * selected by `$handler`, and every case returns Unit. Cases 0 to 23 type route arguments, some
 * with defaults. Cases 24 and up receive a NavOptionsBuilder and set how far the back stack is
 * popped before the next destination is pushed. Case 24 builds a second instance of this class
 * with handler 25 to configure its pop, so those two numbers must stay paired, and each case must
 * be passed the receiver type it casts to.
 */
package im.app

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.PopUpToBuilder

class AccountNavLambda76(
    @JvmField val `$handler` : Int,
) : Function1<Any?, Unit> {
    override fun invoke(arg: Any?) {
        when(`$handler`) {
            0 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
            }
            1 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            2 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            3 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            4 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            5 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            6 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            7 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                // This is the only non-empty string default here: when the route omits this
                // argument, the destination reads the literal value move.
                builder.defaultValue = "move"
            }
            8 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                builder.defaultValue = ""
            }
            9 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                builder.defaultValue = ""
            }
            10 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                builder.defaultValue = ""
            }
            11 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            12 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            13 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            14 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            15 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            16 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            17 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.IntType
                // This is the only Int argument in this class, and it falls back to 0.
                builder.defaultValue = 0
            }
            18 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            19 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            20 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.BoolType
                builder.defaultValue = false
            }
            21 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.BoolType
                builder.defaultValue = false
            }
            22 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
            }
            23 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            24 -> {
                val options = arg as NavOptionsBuilder
                // The stack is popped back to the me/feedback entry. Handler 25 makes the pop
                // inclusive, so that entry is removed too and the new destination takes its place.
                options.popUpTo("me/feedback", AccountNavLambda76(25))
            }
            25 -> {
                val popUpTo = arg as PopUpToBuilder
                // This is set inside the popUpTo block. Without it the target entry would stay on
                // the stack beneath the new destination.
                popUpTo.inclusive = true
            }
            26 -> {
                val options = arg as NavOptionsBuilder
                // Cases 26 and 27 share one body. Entries above home are removed, but home itself
                // stays because no inclusive flag is set.
                options.popUpTo("home")
            }
            27 -> {
                val options = arg as NavOptionsBuilder
                options.popUpTo("home")
            }
            28 -> {
                val options = arg as NavOptionsBuilder
                // Like the else branch, this pops to scan and passes a RoutesLambda to configure
                // the pop. The two differ only in that lambda's handler number, 7 here versus 4.
                options.popUpTo("scan", RoutesLambda(7) as PopUpToBuilder.() -> Unit)
            }
            else -> {
                val options = arg as NavOptionsBuilder
                // This handles 29 and any other number not listed above.
                options.popUpTo("scan", RoutesLambda(4) as PopUpToBuilder.() -> Unit)
            }
        }
    }
}
