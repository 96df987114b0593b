/*
 * Two loss reasons as plain constants with no fields.
 */
package im.core.presentation;

/**
 * Why the account's identity was lost.
 */
public enum IdentityLoss
{
    LEFT,
    TENANT_DISABLED;
    IdentityLoss() {}
}
