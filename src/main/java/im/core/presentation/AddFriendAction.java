/*
 * Empty marker interface grouping the Accept, Request and Sent action values.
 */
package im.core.presentation;

public interface AddFriendAction
{
}
