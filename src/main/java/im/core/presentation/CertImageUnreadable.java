/*
 * Checked exception whose only state is the cause handed to Exception.
 */
package im.core.presentation;

/**
 * Thrown when the picked image could not be read.
 */
public final class CertImageUnreadable extends Exception
{
    public CertImageUnreadable(Throwable cause)
    {
        super(cause);
    }
}
