/*
 * A single Function1 stands in for many lambdas of the account navigation graph, and the
 * constructor's `$handler` picks which body runs on each invoke. Case 0 receives the
 * AnimatedContent transition scope and returns the ExitTransition for the screen being left. Every
 * other case receives a NavArgumentBuilder, sets the argument's NavType and, for most, a default
 * value, then returns Unit. Each argument is cast without a check, so each handler number must
 * only be given the receiver type its case expects, or a ClassCastException is thrown.
 */
package im.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.TransformOrigin
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType

/**
 * Merged lambdas of the account navigation graph: case 0 is the NavHost exit transition,
 * the other cases set up the type and default value of a route argument.
 */
class AccountNavLambda4(
    @JvmField val `$handler` : Int,
) : Function1<Any?, Any?> {
    /**
     * Case 0 returns its transition directly. Every argument case falls through to the Unit return
     * at the end, so callers of those cases get Unit back.
     */
    override fun invoke(arg: Any?): Any? {
        when(`$handler`) {
            0 -> {
                val scope = arg as AnimatedContentTransitionScope<NavBackStackEntry>
                val easing = PageMotion.EASING
                // The route template of the entry being left decides the animation. It is compared
                // as the whole string, placeholder included, so a route declared with different
                // query text would not match.
                val route = scope.initialState.destination.route
                // This is computed before the route check even though the avatar branch ignores
                // it, so AppProcess.rises is called on every exit.
                val rises = rises(scope.initialState)
                // The avatar viewer fades and shrinks out instead of sliding.
                return if (route == "avatar/view?url={url}") {
                    // Both effects run for 200 ms in parallel. The scale shrinks about the centre
                    // to 0.92, so a 400-pixel-wide screen ends 368 pixels wide as it fades.
                    fadeOut(tween(200)) + scaleOut(tween(200), 0.92f, TransformOrigin.Center)
                } else if (rises) {
                    // Other screens slide out, on a different axis for screens that rise.
                    slideOutVertically(PageMotion.spec(), RoutesLambda(17) as (Int) -> Int)
                } else {
                    // The same spec and offset lambda as the vertical case are used, so only the
                    // axis differs. Here the lambda receives the full width in pixels.
                    slideOutHorizontally(PageMotion.spec(), RoutesLambda(17) as (Int) -> Int)
                }
            }
            1 -> {
                val builder = arg as NavArgumentBuilder
                // Cases 1 and 2 are identical: a Long argument that falls back to 0 when the route
                // leaves it out.
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            2 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            3 -> {
                val builder = arg as NavArgumentBuilder
                // No default is set, so this Long has no fallback when the route omits it.
                builder.type = NavType.LongType
            }
            4 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                // Because the default is an empty string, the destination cannot tell an omitted
                // value from an explicitly empty one.
                builder.defaultValue = ""
            }
            5 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                builder.defaultValue = ""
            }
            6 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                builder.defaultValue = ""
            }
            7 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                builder.defaultValue = ""
            }
            8 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.BoolType
                builder.defaultValue = false
            }
            9 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            10 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            11 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.BoolType
                // Unlike the other Boolean cases, this one defaults to true.
                builder.defaultValue = true
            }
            12 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                builder.defaultValue = ""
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
                builder.defaultValue = 0L
            }
            16 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                builder.defaultValue = ""
            }
            17 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            18 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            19 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            20 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.BoolType
                builder.defaultValue = false
            }
            21 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            22 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
            23 -> {
                val builder = arg as NavArgumentBuilder
                // This is the only Int argument in this class, and it has no default.
                builder.type = NavType.IntType
            }
            24 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            25 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            26 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            27 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
                builder.defaultValue = 0L
            }
            28 -> {
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.StringType
                builder.defaultValue = ""
            }
            else -> {
                // This branch catches 29 and above, and negative numbers. It declares a Long with
                // no default, the same body as cases 3, 14, 17, 18 and 22.
                val builder = arg as NavArgumentBuilder
                builder.type = NavType.LongType
            }
        }
        // Every NavArgumentBuilder case reaches this line, because case 0 has already returned.
        return Unit
    }
}
