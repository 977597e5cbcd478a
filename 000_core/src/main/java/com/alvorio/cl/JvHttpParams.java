package com.alvorio.cl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named request parameters (form fields or command parameters), in the order they were put.
 */
public class JvHttpParams extends LinkedHashMap<String, String> {

    /** The parameters as an application/x-www-form-urlencoded body: a=1&b=x%20y. */
    public String toFormData() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(JvString.urlEncode(e.getKey())).append('=').append(JvString.urlEncode(e.getValue()));
        }
        return sb.toString();
    }
}
