/*
 * Immutable value type for one bottom navigation tab, holding an id, a label and normal and
 * selected icon ids. Equality, hashing and the text form all use the same four fields.
 */
package im.app.ui.home;

/** 底部 Tab：id、标题与常态/选中图标。 */
public final class Tab {
    public final int id;
    public final String label;
    public final int icon;
    public final int iconSelected;

    /**
     * Arguments come as id, icon, selected icon, label, which differs from the field order, so
     * positional callers must follow this order.
     */
    public Tab(int id, int icon, int iconSelected, String label) {
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.iconSelected = iconSelected;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tab)) {
            return false;
        }
        Tab other = (Tab) o;
        // label is dereferenced here and in hashCode, so it must be non-null.
        return id == other.id && label.equals(other.label) && icon == other.icon && iconSelected == other.iconSelected;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(id);
        result = result * 31 + label.hashCode();
        result = result * 31 + Integer.hashCode(icon);
        return result * 31 + Integer.hashCode(iconSelected);
    }

    @Override
    public final String toString() {
        return new StringBuilder("Tab(id=").append(id).append(", label=").append(label).append(", icon=").append(icon)
                .append(", iconSelected=").append(iconSelected).append(")").toString();
    }
}
