package com.alvorio.cl.table;

import com.alvorio.cl.JvDocUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The columns of a grid, read from an XML resource beside a class. The file holds one or more
 * tables by name:
 *
 * <pre>
 * &lt;Tables&gt;
 *   &lt;Table name="main"&gt;
 *     &lt;Column field="$icon" width="1" type="icon"/&gt;
 *     &lt;Column field="NoteDateTime" caption="Date" width="3" type="datetime"/&gt;
 *     &lt;Column field="Amount" caption="Amount" width="2" align="right" type="money"/&gt;
 *   &lt;/Table&gt;
 * &lt;/Tables&gt;
 * </pre>
 *
 * field is the name of a field of the row document (a name starting with $ is computed by the
 * grid's helper); width is the column's share of the row width (default 1); align is left,
 * center or right (default left); type (text, icon, date, datetime, time, money, boolean) and
 * format (a date pattern) say how the value is shown.
 */
public class JvTableDef {

    /** One column of the grid. */
    public static class Column {
        public final String fieldName;
        public final String caption;
        public final int width;
        /** SwingConstants.LEFT, CENTER or RIGHT. */
        public final int align;
        public final String type;
        public final String format;

        public Column(String fieldName, String caption, int width, int align, String type, String format) {
            this.fieldName = fieldName;
            this.caption = caption;
            this.width = width;
            this.align = align;
            this.type = type;
            this.format = format;
        }
    }

    private final int rowHeight;
    private final List<Column> columns = new ArrayList<>();

    /** Reads table tableName of the resource fileName found beside resClass. */
    public JvTableDef(Class<?> resClass, String fileName, String tableName, int rowHeight) {
        this.rowHeight = rowHeight;
        Element table = findTable(JvDocUtils.streamToDoc(resClass.getResourceAsStream(fileName)).getDocumentElement(), tableName);
        if (table == null)
            throw new IllegalArgumentException(fileName + ": no table \"" + tableName + "\"");
        NodeList list = table.getElementsByTagName("Column");
        for (int i = 0; i < list.getLength(); i++) {
            Element c = (Element) list.item(i);
            columns.add(new Column(c.getAttribute("field"), c.getAttribute("caption"), c.hasAttribute("width") ? Integer.parseInt(c.getAttribute("width")) : 1,
                    alignOf(c.getAttribute("align")), c.hasAttribute("type") ? c.getAttribute("type") : "text",
                    c.hasAttribute("format") ? c.getAttribute("format") : null));
        }
    }

    private static Element findTable(Element root, String tableName) {
        if ("Table".equals(root.getTagName()) && tableName.equalsIgnoreCase(root.getAttribute("name")))
            return root;
        NodeList list = root.getElementsByTagName("Table");
        for (int i = 0; i < list.getLength(); i++)
            if (tableName.equalsIgnoreCase(((Element) list.item(i)).getAttribute("name")))
                return (Element) list.item(i);
        return null;
    }

    private static int alignOf(String align) {
        return "right".equalsIgnoreCase(align) ? SwingConstants.RIGHT : "center".equalsIgnoreCase(align) ? SwingConstants.CENTER : SwingConstants.LEFT;
    }

    /** Row height in pixels. */
    public int getRowHeight() {
        return rowHeight;
    }

    public List<Column> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    /** The sum of the column widths, to share the row width among them. */
    public int getTotalWidth() {
        int total = 0;
        for (Column c : columns)
            total += c.width;
        return total;
    }
}
