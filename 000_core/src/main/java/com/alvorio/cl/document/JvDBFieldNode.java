package com.alvorio.cl.document;

/**
 * A node with one value that data-aware controls (JvDBLabel, ...) show and edit: its text, its
 * display text and the pattern the display text uses. JvFieldNode is the one implementation.
 */
public abstract class JvDBFieldNode extends JvNode {
    private String displayFormat = null;

    public JvDBFieldNode() {
        super();
    }

    public JvDBFieldNode(JvNode parentNode) {
        super(parentNode);
    }

    public abstract String getString();

    public abstract void setString(String s);

    public abstract boolean isNull();

    /** The value as shown to the user, or null when the field is empty. */
    public abstract String getDisplayText();

    /** The pattern of the display text (a SimpleDateFormat pattern for dates), or null for the default. */
    public String getDisplayFormat() {
        return displayFormat;
    }

    public void setDisplayFormat(String pattern) {
        displayFormat = pattern;
    }
}
