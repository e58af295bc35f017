package ag.common.views;

/**
 * Why a list row is reported to its listener: it gained focus, it was clicked (or OK was
 * pressed), or a list re-targeted its remembered item.
 */
public enum FocusType {
    focus,
    click,
    select
}
