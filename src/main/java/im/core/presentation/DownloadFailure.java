/*
 * Three failure reasons as plain constants with no extra data.
 */
package im.core.presentation;

/**
 * Why a download attempt failed.
 */
public enum DownloadFailure
{
    Network,
    Checksum,
    NoSpace;
    DownloadFailure() {}
}
