/*
 * Sealed set of actions a verification targets; each case carries only the parameter that action
 * needs.
 */
package im.core.model

/** 验证所针对的动作（op）。 */
sealed interface VerifyOp {
    data class Deactivate(val scope: String) : VerifyOp
    data class PhoneChange(val phone: String) : VerifyOp
    data class RemoveDevice(val sessionId: Long) : VerifyOp
}
