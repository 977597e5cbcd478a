package com.alvorio.cl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a page template. A variable is written {{Name}} or {{Name param="value" other=value}};
 * the listener gives its text. A listener answer of null leaves the variable as written.
 */
public class JvHTMLParser {

    public interface Listener {
        String fillVariable(String varName, HashMap<String, String> params);
    }

    private static final Pattern VARIABLE = Pattern.compile("\\{\\{\\s*([A-Za-z_][\\w.-]*)((?:\\s+[\\w.-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s}]+))*)\\s*\\}\\}");
    private static final Pattern PARAM = Pattern.compile("([\\w.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s}]+))");

    /** Reads the template (UTF-8), closes the stream and returns the filled text. */
    public static String parse(InputStream is, Listener listener) {
        if (is == null)
            throw new IllegalArgumentException("Template not found");
        return parse(JvString.loadStringFromStream(is), listener);
    }

    public static String parse(String template, Listener listener) {
        Matcher m = VARIABLE.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            HashMap<String, String> params = new HashMap<>();
            Matcher pm = PARAM.matcher(m.group(2));
            while (pm.find())
                params.put(pm.group(1), pm.group(2) != null ? pm.group(2) : pm.group(3) != null ? pm.group(3) : pm.group(4));
            String value = listener.fillVariable(m.group(1), params);
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
