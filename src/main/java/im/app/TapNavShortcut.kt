/*
 * Fixed-destination callbacks that take no input: each one opens a single constant route through
 * TapNav.
 */
package im.app

class TapNavShortcut(
    private val nav: TapNav,
) : () -> Unit {
    override fun invoke() {
        nav.open("meeting/create")
    }
}

class TapNavShortcut2(
    private val nav: TapNav,
) : () -> Unit {
    override fun invoke() {
        nav.open("meeting/join")
    }
}

class TapNavShortcut3(
    private val nav: TapNav,
) : () -> Unit {
    override fun invoke() {
        // Passes id 0L to the same calendar edit route builder that TapNavOpener4 calls with a
        // real event id.
        nav.open(Routes.calendarEdit(id = 0L))
    }
}

class TapNavShortcut4(
    private val nav: TapNav,
) : () -> Unit {
    override fun invoke() {
        nav.open("friends/add")
    }
}

class TapNavShortcut5(
    private val nav: TapNav,
) : () -> Unit {
    override fun invoke() {
        nav.open("scan")
    }
}

class TapNavShortcut6(
    private val nav: TapNav,
) : () -> Unit {
    override fun invoke() {
        nav.open("me/qr")
    }
}

class TapNavShortcut7(
    private val nav: TapNav,
) : () -> Unit {
    override fun invoke() {
        nav.open("org")
    }
}

class TapNavShortcut8(
    private val nav: TapNav,
) : () -> Unit {
    override fun invoke() {
        nav.open("friends/phone-contacts")
    }
}
