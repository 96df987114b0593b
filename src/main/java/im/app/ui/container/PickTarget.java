package im.app.ui.container;

/** Where a confirmed pick is delivered. */
public interface PickTarget {}
