package com.alvorio.cl.document;

import com.alvorio.cl.JvUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The root of a data document, or a sub-document inside another one. It reads and writes itself
 * as JSON or XML, and to and from files.
 */
public class JvDocument extends JvNode {

    public enum FileFormat {
        XML, JSON
    }

    private String fileName = null;
    private FileFormat fileFormat = FileFormat.XML;

    public JvDocument() {
        super();
    }

    public JvDocument(JvNode parentNode) {
        super(parentNode);
    }

    /** A new, empty document of the same class. */
    @SuppressWarnings("unchecked")
    public <T extends JvDocument> T newInstance() {
        try {
            Constructor<?> c = getClass().getDeclaredConstructor();
            c.setAccessible(true);
            return (T) c.newInstance();
        } catch (Throwable t) {
            throw JvUtils.rethrow(t);
        }
    }

    /** A detached copy of this document. */
    @Override
    public JvDocument clone() {
        JvDocument copy = newInstance();
        copy.assign(this);
        return copy;
    }

    /** The file the document is kept in, for saveToFile(). */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileFormat(FileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    /** Saves to the file set with setFileName, in the format set with setFileFormat (XML unless set). */
    public void saveToFile() {
        if (fileName == null)
            throw new IllegalStateException(getNodeName() + ": no file name set");
        saveToFile(fileName, fileFormat);
    }

    public void saveToFile(String fileName) {
        saveToFile(fileName, FileFormat.XML);
    }

    public void saveToFile(String fileName, FileFormat format) {
        try {
            File f = new File(fileName);
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            String text = format == FileFormat.JSON ? getJSONString() : getXMLString();
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            JvUtils.rethrow(t);
        }
    }

    public void loadFromFile(String fileName) {
        try {
            loadFromString(new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            JvUtils.rethrow(t);
        }
    }

    public void loadFromStream(InputStream is) {
        try (InputStream in = is) {
            loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            JvUtils.rethrow(t);
        }
    }

    /** Reads XML or JSON, whichever the text is. */
    public void loadFromString(String text) {
        String s = text.trim();
        if (s.startsWith("<"))
            setXMLString(s);
        else
            setJSONString(s);
    }
}
