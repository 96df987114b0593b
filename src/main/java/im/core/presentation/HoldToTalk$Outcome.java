package im.core.presentation;

/**
 * What one gesture resolved to.
 *
 * @see HoldToTalk
 */
public interface HoldToTalk$Outcome
{
}
