/*
 * Each slot carries a kind, and ID_FRONT and ID_BACK both use 2, so kind alone cannot tell them
 * apart.
 */
package im.core.presentation;

/**
 * The three certificate slots.
 */
public enum CertSlot
{
    LICENSE(1), ID_FRONT(2), ID_BACK(2);

    public final int kind;

    CertSlot(int kind)
    {
        this.kind = kind;
    }
}
