/*
 * Eight fixed stop reasons, whose ordinal values follow the declaration order shown.
 */
package im.core.network;

public enum StopReason {
    LOGGED_OUT,
    KICKED,
    TOKEN_INVALID,
    ACCOUNT_DISABLED,
    UPGRADE_REQUIRED,
    REPLACED,
    TENANT_DISABLED,
    ACCOUNT_BANNED
}
