package com.alvorio.cl;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * XML helpers: reads an XML resource or stream into a DOM document.
 */
public class JvDocUtils {

    /** The parsed XML of the stream, which is then closed. */
    public static Document streamToDoc(InputStream is) {
        if (is == null)
            throw new IllegalArgumentException("XML resource not found");
        try (InputStream in = is) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Throwable t) {
            throw JvUtils.rethrow(t);
        }
    }
}
