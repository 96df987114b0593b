/*
 * Remembers the QR login codes already prompted for, in the order they were first seen.
 */
package im.core.presentation

/** 已经提示过的扫码登录码，按先后记着，只留最近的一些。 */
class QrPendingGate {
    /**
     * A LinkedHashSet iterates in insertion order, and adding a code that is already present does
     * not move it.
     */
    val seen = LinkedHashSet<String>()
}
