/*
 * Turns callback arguments into routes on a captured NavHostController, with `$r8$classId`
 * choosing the route. Long arguments become ids in chat, app, home or feedback routes. String
 * arguments become a menu target, a web URL, a QR login or a group join route.
 */
package im.app

import android.net.Uri
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import im.core.presentation.Place

/**
 * Several navigation callbacks merged into one class; `$r8$classId` selects the body.
 */
class `MainActivityKt$$ExternalSyntheticLambda8`(
    @JvmField val `f$0`: NavHostController,
    @JvmField val `$r8$classId`: Int,
) : Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? = when (`$r8$classId`) {
    0 -> {
      p1 as Long
      `f$0`.navigate("chat/$p1", AccountNavLambda76(26))
      Unit
    }

    1 -> {
      p1 as Long
      `f$0`.navigateToApp(p1)
      Unit
    }

    2 -> {
      p1 as String
      // An unknown key gives null, so nothing navigates. The key "meeting" maps to the plural
      // route "meetings".
      when (p1) {
        "announcements" -> "announcements"
        "favorites" -> "me/favorites"
        "downloads" -> "me/downloads"
        "account_invites" -> "me/account-invites"
        "calendar" -> "calendar"
        "settings" -> "me/settings"
        "meeting" -> "meetings"
        "feedback" -> "me/feedback"
        else -> null
      }?.let {
        if (`f$0`.topResumed())
          `f$0`.navigate(it)
      }
      Unit
    }

    3 -> {
      p1 as Long
      // The list is pushed before the detail, so going back from the detail lands on the feedback
      // list.
      `f$0`.navigate("me/feedback-list", AccountNavLambda76(24))
      `f$0`.navigate("me/feedback-detail/$p1")
      Unit
    }

    4 -> {
      p1 as Long
      `f$0`.navigateToApp(p1)
      Unit
    }

    5 -> {
      p1 as Place
      // Before popping, the place is stored on the previous entry as strings in the order
      // latitude, longitude, name, address, so the earlier screen can read "calendar_place".
      `f$0`.previousBackStackEntry?.savedStateHandle?.set("calendar_place", arrayListOf(p1.latitude.toString(), p1.longitude.toString(), p1.name, p1.address))
      `f$0`.popBackStack()
      Unit
    }

    6 -> {
      p1 as Long
      `f$0`.navigateToAppHome(p1)
      Unit
    }

    7 -> {
      p1 as Long
      `f$0`.navigateToApp(p1)
      Unit
    }

    8 -> {
      p1 as Long
      `f$0`.navigate("chat/$p1", AccountNavLambda76(26))
      Unit
    }

    9 -> {
      p1 as Long
      `f$0`.navigate("chat/$p1", AccountNavLambda76(27))
      Unit
    }

    10 -> {
      p1 as String
      // The URL is encoded so that its own ? and & characters do not split the web route's query.
      `f$0`.navigate("web?url=" + Uri.encode(p1), RoutesLambda(3) as NavOptionsBuilder.() -> Unit)
      Unit
    }

    11 -> {
      p1 as String
      `f$0`.navigate("qr-login/".plus(p1), RoutesLambda(11) as NavOptionsBuilder.() -> Unit)
      Unit
    }

    else -> {
      p1 as String
      `f$0`.navigate("group-join/".plus(p1), RoutesLambda(2) as NavOptionsBuilder.() -> Unit)
      Unit
    }
  }
}
