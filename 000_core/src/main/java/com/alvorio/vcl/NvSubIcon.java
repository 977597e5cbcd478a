package com.alvorio.vcl;

/**
 * A small badge drawn over the bottom-right corner of an icon (a Font Awesome glyph on a coloured
 * disc), or TransformNegative, which inverts the icon's colours instead.
 */
public enum NvSubIcon {
    None(0, null),
    TransformNegative(0, null),
    Ok('\uf00c', "2ca02c"),
    ActionOk('\uf00c', "2ca02c"),
    ActionAdd('\uf067', "2ca02c"),
    ActionCheckout('\uf07a', "2ca02c"),
    ActionLink('\uf0c1', "1f77b4"),
    ActionPay('\uf155', "2ca02c"),
    ActionPrint('\uf02f', "1f77b4"),
    ActionRecent('\uf1da', "1f77b4"),
    ActionRecycle('\uf1b8', "ff7f0e"),
    ActionReload('\uf021', "1f77b4"),
    ActionSearch('\uf002', "1f77b4"),
    ActionTable('\uf0ce', "1f77b4"),
    ActionUpgrade('\uf062', "2ca02c"),
    ActionVoid('\uf00d', "d62728"),
    BlueExclamation('\uf12a', "1f77b4"),
    Calendar('\uf133', "1f77b4"),
    Entry('\uf2f6', "2ca02c"),
    Exit('\uf2f5', "d62728"),
    Note('\uf249', "ff7f0e");

    private final char glyph;
    private final String color;

    NvSubIcon(int glyph, String color) {
        this.glyph = (char) glyph;
        this.color = color;
    }

    /** The Font Awesome glyph of the badge, 0 for None and TransformNegative. */
    public char getGlyph() {
        return glyph;
    }

    /** The badge disc colour as hex, null for None and TransformNegative. */
    public String getColor() {
        return color;
    }
}
