/*
 * Three plain constants whose ordinal values follow the declaration order.
 */
package im.core.presentation;

/**
 * The result of a fallback attempt: use it, skip it, or end the account.
 */
public enum FallbackOutcome
{
    USE,
    SKIP,
    END_ACCOUNT;
    FallbackOutcome() {}
}
