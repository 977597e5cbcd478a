package com.alvorio.cl.document;

import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.w3c.dom.Element;

/**
 * A list of sub-documents of one class. Each item is a child node named after the list's item name.
 */
public class FtList<T extends JvNode> extends JvNode implements Iterable<T> {
    private final Class<T> itemClass;
    private final String itemName;
    private boolean defined = false;

    public FtList(JvNode parentNode, Class<T> itemClass) {
        this(parentNode, itemClass, null);
    }

    public FtList(JvNode parentNode, Class<T> itemClass, String itemName) {
        super(parentNode);
        this.itemClass = itemClass;
        this.itemName = itemName != null ? itemName : itemClass.getSimpleName();
    }

    @SuppressWarnings("unchecked")
    private List<T> items() {
        return (List<T>) (List<?>) getChildNodes();
    }

    /**
     * Builds a new item, adds it at the end and returns it. The item is built apart and joins the
     * list once its fields are there, so a reader of the list meets no half-built item.
     */
    public T add() {
        try {
            T item;
            try {
                Constructor<T> c = itemClass.getDeclaredConstructor(JvNode.class);
                c.setAccessible(true);
                item = c.newInstance((JvNode) null);
            } catch (NoSuchMethodException e) {
                Constructor<T> c = itemClass.getDeclaredConstructor();
                c.setAccessible(true);
                item = c.newInstance();
            }
            items().add(item);
            item.attach(this, itemName);
            defined = true;
            fireDataChanged(this);
            return item;
        } catch (Throwable t) {
            throw JvUtils.rethrow(t);
        }
    }

    /** Adds the item itself (not a copy) at the end. */
    public T add(T item) {
        item.attach(this, itemName);
        defined = true;
        if (!items().contains(item)) {
            items().add(item);
            fireDataChanged(this);
        }
        return item;
    }

    public void remove(T item) {
        if (items().remove(item))
            fireDataChanged(this);
    }

    public void remove(int index) {
        items().remove(index);
        fireDataChanged(this);
    }

    public T getItem(int index) {
        return items().get(index);
    }

    /** A copy of the item list: changing it leaves this list as it is. */
    public ArrayList<T> getItems() {
        return new ArrayList<>(items());
    }

    /** The first item, or null when the list is empty. */
    public T findFirst() {
        return items().isEmpty() ? null : items().get(0);
    }

    /** The first item whose field fieldName holds value (compared as text, ignoring case), or null. */
    public T findChildItem(String fieldName, String value) {
        for (T item : getItems()) {
            JvFieldNode f = item.findChildField(fieldName);
            if (f != null && JvString.isSameText(f.getString(), value))
                return item;
        }
        return null;
    }

    /** As findChildItem, the field named like the given field of another item of the same class. */
    public T findChildItem(JvNode field, String value) {
        return findChildItem(field.getNodeName(), value);
    }

    /** As findChildItem, but a missing item is an error. */
    public T getChildItem(String fieldName, String value) {
        T item = findChildItem(fieldName, value);
        if (item == null)
            throw new IllegalArgumentException(getNodeName() + ": no item with " + fieldName + " = " + value);
        return item;
    }

    /** Removes every item, leaving a list that is set and empty (clear leaves it unset). */
    public void empty() {
        clear();
        defined = true;
    }

    /** True when the list was never filled, emptied or loaded (in a loaded document: absent). */
    public boolean isUndefined() {
        return !defined;
    }

    public int getSize() {
        return items().size();
    }

    public boolean contains(T item) {
        return items().contains(item);
    }

    @Override
    public boolean isEmpty() {
        return items().isEmpty();
    }

    @Override
    public void clear() {
        defined = false;
        if (!items().isEmpty()) {
            items().clear();
            fireDataChanged(this);
        }
    }

    @Override
    public Iterator<T> iterator() {
        return getItems().iterator();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void assign(JvNode src) {
        beginUpdate();
        try {
            clear();
            if (src instanceof FtList) {
                for (JvNode item : ((FtList<JvNode>) src).getItems())
                    add().assign(item);
                defined = !((FtList<JvNode>) src).isUndefined();
            }
        } finally {
            endUpdate();
        }
    }

    @Override
    public JvNode findChildNode(String name) {
        return null;
    }

    /** An unset empty list is left out of JSON and XML. */
    @Override
    public Object toJSON() {
        if (!defined && items().isEmpty())
            return null;
        JSONArray a = new JSONArray();
        for (T item : items())
            a.put(item.toJSON());
        return a;
    }

    @Override
    public void fromJSON(Object json) {
        beginUpdate();
        try {
            empty();
            if (json instanceof JSONArray) {
                JSONArray a = (JSONArray) json;
                for (int i = 0; i < a.length(); i++)
                    add().fromJSON(a.get(i));
            }
        } finally {
            endUpdate();
        }
    }

    @Override
    public void writeXML(Element elem) {
        for (T item : items()) {
            Element e = elem.getOwnerDocument().createElement(itemName);
            item.writeXML(e);
            elem.appendChild(e);
        }
    }

    @Override
    public void readXML(Element elem) {
        beginUpdate();
        try {
            empty();
            for (org.w3c.dom.Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    add().readXML((Element) n);
        } finally {
            endUpdate();
        }
    }
}
