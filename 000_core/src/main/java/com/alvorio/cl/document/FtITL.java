package com.alvorio.cl.document;

/**
 * A text of the user interface: its value is the translation, the default text stands in until one
 * is loaded. Placeholders %1, %2, ... take the parameters of getText(String...).
 */
public class FtITL extends FtString {
    private final String defaultText;

    public FtITL(JvNode parentNode) {
        this(parentNode, null);
    }

    public FtITL(JvNode parentNode, String defaultText) {
        super(parentNode);
        this.defaultText = defaultText;
    }

    public String getText() {
        if (!isNull())
            return getString();
        return defaultText != null ? defaultText : getNodeName();
    }

    public String getText(String... params) {
        String text = getText();
        for (int i = params.length; i >= 1; i--)
            text = text.replace("%" + i, params[i - 1] == null ? "" : params[i - 1]);
        return text;
    }

    public String getHtmlString() {
        return getText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>");
    }
}
