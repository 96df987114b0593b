/*
 * Three file categories as plain constants with no fields.
 */
package im.core.presentation;

public enum FileKind
{
    IMAGE, VIDEO, OTHER;
    FileKind() {}
}
