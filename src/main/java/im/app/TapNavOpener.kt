/*
 * Adapts TapNav into typed callbacks: each class takes an id, a string or a Place, builds one
 * route string and hands it to TapNav.open. Numeric ids go straight into the path as text, while
 * free-text values are percent-encoded with Uri.encode before they go into a query parameter.
 * Several classes build identical routes from the same input type.
 */
package im.app

import android.net.Uri

import im.core.presentation.Place

class TapNavOpener(
    private val nav: TapNav,
) : (Long) -> Unit {
    /**
     * The Long becomes text through string interpolation, so an id of 42 opens calendar/event/42.
     */
    override fun invoke(p1: Long) {
        nav.open("calendar/event/$p1")
    }
}

class TapNavOpener2(
    private val nav: TapNav,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        nav.open("group-join/$p1")
    }
}

class TapNavOpener3(
    private val nav: TapNav,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        nav.open("tenant-links/$p1")
    }
}

class TapNavOpener4(
    private val nav: TapNav,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        // The route comes from Routes.calendarEdit with the given id; TapNavShortcut3 calls the
        // same builder with 0L.
        nav.open(Routes.calendarEdit(id = p1))
    }
}

class TapNavOpener5(
    private val nav: TapNav,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        nav.open("announcements/$p1")
    }
}

class TapNavOpener6(
    private val nav: TapNav,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        // Uri.encode percent-escapes reserved characters such as ?, & and =, so a URL like
        // a?b=1&c=2 stays a single url value instead of splitting into extra query parameters.
        nav.open("web?url=${Uri.encode(p1)}")
    }
}

class TapNavOpener7(
    private val nav: TapNav,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        nav.open("meeting/detail/$p1")
    }
}

class TapNavOpener8(
    private val nav: TapNav,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        nav.open("calendar/event/$p1")
    }
}

class TapNavOpener9(
    private val nav: TapNav,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        nav.open("web?url=${Uri.encode(p1)}")
    }
}

class TapNavOpener10(
    private val nav: TapNav,
) : (Place) -> Unit {
    override fun invoke(p1: Place) {
        // Coordinates are interpolated unencoded, while name and address are passed through
        // Uri.encode because free text may hold spaces or &.
        nav.open(
            "location/view?lat=${p1.latitude}&lng=${p1.longitude}" +
                "&name=${Uri.encode(p1.name)}&address=${Uri.encode(p1.address)}",
        )
    }
}

class TapNavOpener11(
    private val nav: TapNav,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        nav.open("image/$p1")
    }
}

class TapNavOpener12(
    private val nav: TapNav,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        nav.open("viewer?url=${Uri.encode(p1)}")
    }
}

class TapNavOpener13(
    private val nav: TapNav,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        nav.open("viewer/video?content=${Uri.encode(p1)}")
    }
}

class TapNavOpener14(
    private val nav: TapNav,
) : (Place) -> Unit {
    override fun invoke(p1: Place) {
        nav.open(
            "location/view?lat=${p1.latitude}&lng=${p1.longitude}" +
                "&name=${Uri.encode(p1.name)}&address=${Uri.encode(p1.address)}",
        )
    }
}

class TapNavOpener15(
    private val nav: TapNav,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        nav.open("web?url=${Uri.encode(p1)}")
    }
}
