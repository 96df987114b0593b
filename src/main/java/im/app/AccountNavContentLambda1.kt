/*
 * Supplies the one-argument callbacks used while building the navigation graph. Branches 0, 11 and
 * 22 pick page transitions from the back-stack entry involved, and every other id configures a
 * NavArgumentBuilder's type and, for some ids, a default value. Each instance is bound to one
 * branch by classId at construction, so the caller must pass exactly the type that branch casts
 * to, or a ClassCastException is thrown. Any id above 28 falls to the else branch, which behaves
 * like 2, 3 and 28.
 */
package im.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType

// Shared body for the NavHost transitions and the navArgument builders, picked by classId.
internal class AccountNavContentLambda1(
    val classId: Int,
) : Function1<Any?, Any?> {
    /**
     * Transition branches return the built transition object, while argument branches return Unit
     * because their lambdas end in a property assignment.
     */
    override operator fun invoke(p0: Any?): Any? =
        when (classId) {
            // This enter transition is decided by the destination being opened (targetState).
            0 -> (p0 as AnimatedContentTransitionScope<*>).let {
                    val easing: CubicBezierEasing = PageMotion.EASING
                    val route = (it.targetState as NavBackStackEntry).destination.route
                    // The route is compared by exact string equality, so only the avatar viewer
                    // pattern takes the fade-and-scale path. The fade lasts 200 ms and the scale
                    // from 0.92 lasts 260 ms, so the scale ends 60 ms after the fade.
                    if (route == "avatar/view?url={url}") {
                        fadeIn(animationSpec = tween(200)).plus(scaleIn(animationSpec = tween(260, easing = PageMotion.EASING), initialScale = 0.92f))
                    } else if (rises(it.targetState as NavBackStackEntry)) {
                        slideInVertically(PageMotion.spec(), RoutesLambda(17) as (Int) -> Int)
                    } else {
                        slideInHorizontally(PageMotion.spec(), RoutesLambda(17) as (Int) -> Int)
                    }
                }
            1 -> (p0 as NavArgumentBuilder).let {
                    // Without a defaultValue, this Long argument has no fallback and must appear
                    // in the route.
                    it.type = NavType.LongType
                }
            2 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                    // The default of 0L lets the route leave this argument out.
                    it.defaultValue = 0L
                }
            3 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                    it.defaultValue = 0L
                }
            4 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                }
            5 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                }
            6 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                }
            7 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                    it.defaultValue = ""
                }
            8 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                }
            9 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                }
            10 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                    it.defaultValue = ""
                }
            // This exit transition for the page being covered is also decided by the incoming
            // destination (targetState), so it mirrors the choice made in branch 0.
            11 -> (p0 as AnimatedContentTransitionScope<*>).let {
                    val easing: CubicBezierEasing = PageMotion.EASING
                    val route = (it.targetState as NavBackStackEntry).destination.route
                    if (route == "avatar/view?url={url}") {
                        // The page stays fully visible underneath the avatar viewer.
                        fadeOut(animationSpec = tween(260), targetAlpha = 1.0f)
                    } else if (rises(it.targetState as NavBackStackEntry)) {
                        // For a rising destination, the covered page does not move and only fades
                        // to 0.9 alpha while the new page slides over it.
                        fadeOut(PageMotion.spec(), 0.9f)
                    } else {
                        // The slide uses RoutesLambda(19) as (Int) -> Int as its offset and runs together with
                        // the same partial fade to 0.9.
                        slideOutHorizontally(PageMotion.spec(), RoutesLambda(19) as (Int) -> Int).plus(fadeOut(PageMotion.spec(), 0.9f))
                    }
                }
            12 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                }
            13 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                }
            14 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                }
            15 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                }
            16 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                }
            17 -> (p0 as NavArgumentBuilder).let {
                    // This Boolean argument falls back to false when the route does not supply it.
                    it.type = NavType.BoolType
                    it.defaultValue = false
                }
            18 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                    it.defaultValue = ""
                }
            19 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                    it.defaultValue = ""
                }
            20 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                }
            21 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                    it.defaultValue = ""
                }
            // Unlike branches 0 and 11, this enter transition is decided by the entry being left
            // (initialState).
            22 -> (p0 as AnimatedContentTransitionScope<*>).let {
                    val easing: CubicBezierEasing = PageMotion.EASING
                    val route = (it.initialState as NavBackStackEntry).destination.route
                    // When the avatar viewer is the entry being left, the page beneath reappears
                    // with no animation. This matches branch 11, which kept that page at full
                    // alpha underneath the viewer.
                    if (route == "avatar/view?url={url}") {
                        EnterTransition.None
                    } else if (rises(it.initialState as NavBackStackEntry)) {
                        // A fade starting at 0.9 undoes the 0.9 fade that branch 11 applies to a
                        // page covered by a rising destination.
                        fadeIn(PageMotion.spec(), 0.9f)
                    } else {
                        slideInHorizontally(PageMotion.spec(), RoutesLambda(18) as (Int) -> Int).plus(fadeIn(PageMotion.spec(), 0.9f))
                    }
                }
            23 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                }
            24 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                }
            25 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                }
            26 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                    it.defaultValue = ""
                }
            27 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.StringType
                }
            28 -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                    it.defaultValue = 0L
                }
            else -> (p0 as NavArgumentBuilder).let {
                    it.type = NavType.LongType
                    it.defaultValue = 0L
                }
        }
}
