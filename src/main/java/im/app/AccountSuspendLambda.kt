package im.app

// Resolves a scanned person QR code (target id and payload) through the account session.
internal fun personQrResolver(account: AccountSession): suspend (Long, String) -> Unit =
    { id, payload -> account.resolvePersonQr(id, payload) }
