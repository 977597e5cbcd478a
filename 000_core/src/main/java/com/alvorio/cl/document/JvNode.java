package com.alvorio.cl.document;

import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A node of a data document. Children register with their parent as they are built, so a node's
 * children come in declaration order; a child's name is the name of the public field that holds
 * it (or the item name a list gives it).
 * <p>
 * A change of a field's value is told to the data change listeners of the field and of every
 * node above it. Changes made by assign, clear and the JSON/XML readers are told once they are
 * complete: each changed field's own listeners, then each node above once.
 */
public class JvNode {
    private JvNode parentNode = null;
    private final List<JvNode> childNodes = new ArrayList<>();
    private String nodeName = null;
    private List<IvDataChangeListener> dataChangeListeners = null;
    // kept on the root of a tree only
    private ReentrantLock docLock = null;
    private int updateCount = 0;
    private Set<JvNode> pendingChanges = null;

    public JvNode() {
    }

    public JvNode(JvNode parentNode) {
        if (parentNode != null) {
            this.parentNode = parentNode;
            parentNode.childNodes.add(this);
        }
    }

    public JvNode getParentNode() {
        return parentNode;
    }

    /** The topmost node of this tree. */
    public JvNode getRootNode() {
        JvNode n = this;
        while (n.parentNode != null)
            n = n.parentNode;
        return n;
    }

    /** Moves this node under a new parent, with the given name. */
    void attach(JvNode newParent, String name) {
        if (parentNode != null && parentNode != newParent)
            parentNode.childNodes.remove(this);
        parentNode = newParent;
        nodeName = name;
    }

    public String getNodeName() {
        if (nodeName == null && parentNode != null)
            parentNode.resolveChildNames();
        return nodeName == null ? getClass().getSimpleName() : nodeName;
    }

    private void resolveChildNames() {
        Map<Object, String> names = new IdentityHashMap<>();
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !JvNode.class.isAssignableFrom(f.getType()))
                    continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(this);
                    if (v != null && !names.containsKey(v))
                        names.put(v, f.getName());
                } catch (Exception e) {
                    // not readable: the child keeps its class name
                }
            }
        }
        for (JvNode child : childNodes)
            if (child.nodeName == null && names.containsKey(child))
                child.nodeName = names.get(child);
    }

    public boolean isNodeName(String name) {
        return getNodeName().equalsIgnoreCase(name);
    }

    public List<JvNode> getChildNodes() {
        return childNodes;
    }

    public JvNode findChildNode(String name) {
        for (JvNode child : childNodes)
            if (child.getNodeName().equalsIgnoreCase(name))
                return child;
        return null;
    }

    public JvFieldNode findChildField(String name) {
        JvNode node = findChildNode(name);
        return node instanceof JvFieldNode ? (JvFieldNode) node : null;
    }

    /** Finds a descendant by a dotted path such as "Request.Search.Name". */
    public JvNode findNode(String path) {
        JvNode node = this;
        for (String part : path.split("\\.")) {
            node = node.findChildNode(part);
            if (node == null)
                return null;
        }
        return node;
    }

    /** Empties every field below this node. */
    public void clear() {
        beginUpdate();
        try {
            for (JvNode child : new ArrayList<>(childNodes))
                child.clear();
        } finally {
            endUpdate();
        }
    }

    /** True when no field below this node holds a value. */
    public boolean isEmpty() {
        for (JvNode child : childNodes)
            if (!child.isEmpty())
                return false;
        return true;
    }

    /** Copies the values of src into the children of the same name. */
    public void assign(JvNode src) {
        if (src == null) {
            clear();
            return;
        }
        beginUpdate();
        try {
            for (JvNode child : childNodes) {
                JvNode other = src.findChildNode(child.getNodeName());
                if (other != null)
                    child.assign(other);
                else
                    child.clear();
            }
        } finally {
            endUpdate();
        }
    }

    ////////////////////////////////////////////////////////////////////
    //// Data change listeners
    /**
     * The listener hears of changes of this node and of the nodes below it. A listener that is an
     * IvHR is dropped once it is freed.
     */
    public void addDataChangeListener(IvDataChangeListener listener) {
        synchronized (this) {
            if (dataChangeListeners == null)
                dataChangeListeners = new CopyOnWriteArrayList<>();
        }
        if (!dataChangeListeners.contains(listener))
            dataChangeListeners.add(listener);
    }

    public void removeDataChangeListener(IvDataChangeListener listener) {
        if (dataChangeListeners != null)
            dataChangeListeners.remove(listener);
    }

    /** Starts a group of changes: listeners hear of them at the matching endUpdate. */
    protected void beginUpdate() {
        JvNode root = getRootNode();
        synchronized (root) {
            root.updateCount++;
        }
    }

    /** Ends a group of changes; the outermost end tells the listeners. */
    protected void endUpdate() {
        JvNode root = getRootNode();
        Set<JvNode> changed;
        synchronized (root) {
            if (--root.updateCount > 0 || root.pendingChanges == null)
                return;
            changed = root.pendingChanges;
            root.pendingChanges = null;
        }
        notifyChanges(changed);
    }

    /** Tells the listeners that the value of field (this node or one below it) changed. */
    protected void fireDataChanged(JvNode field) {
        JvNode root = getRootNode();
        synchronized (root) {
            if (root.updateCount > 0) {
                if (root.pendingChanges == null)
                    root.pendingChanges = new LinkedHashSet<>();
                root.pendingChanges.add(field);
                return;
            }
        }
        notifyChanges(Collections.singleton(field));
    }

    private static void notifyChanges(Set<JvNode> changed) {
        // each changed node first, then each node above them once, named after the first change below it
        Map<JvNode, JvNode> above = new IdentityHashMap<>();
        List<JvNode> order = new ArrayList<>();
        for (JvNode field : changed) {
            field.notifyListeners(field);
            for (JvNode p = field.parentNode; p != null; p = p.parentNode) {
                if (changed.contains(p) || above.containsKey(p))
                    continue;
                above.put(p, field);
                order.add(p);
            }
        }
        for (JvNode p : order)
            p.notifyListeners(above.get(p));
    }

    private void notifyListeners(JvNode field) {
        List<IvDataChangeListener> list = dataChangeListeners;
        if (list == null)
            return;
        for (IvDataChangeListener l : list) {
            if (l instanceof IvHR && ((IvHR) l).getHRWrapper() != null && ((IvHR) l).getHRWrapper().isDestroyed())
                list.remove(l);
            else
                l.dataChanged(this, field);
        }
    }

    ////////////////////////////////////////////////////////////////////
    //// Document lock
    /** Locks the whole document (re-entrant) against changes from other threads that also lock it. */
    public void lockDoc() {
        JvNode root = getRootNode();
        synchronized (root) {
            if (root.docLock == null)
                root.docLock = new ReentrantLock();
        }
        root.docLock.lock();
    }

    public void unlockDoc() {
        getRootNode().docLock.unlock();
    }

    ////////////////////////////////////////////////////////////////////
    //// JSON
    public Object toJSON() {
        JSONObject obj = new JSONObject();
        for (JvNode child : childNodes) {
            Object v = child.toJSON();
            if (v != null)
                obj.put(child.getNodeName(), v);
        }
        return obj;
    }

    public void fromJSON(Object json) {
        beginUpdate();
        try {
            clear();
            if (!(json instanceof JSONObject))
                return;
            JSONObject obj = (JSONObject) json;
            for (String key : obj.keySet()) {
                JvNode child = findChildNode(key);
                if (child != null)
                    child.fromJSON(obj.get(key));
            }
        } finally {
            endUpdate();
        }
    }

    public String getJSONString() {
        return toJSON().toString();
    }

    public void setJSONString(String json) {
        try {
            String s = json == null ? "" : json.trim();
            fromJSON(s.startsWith("[") ? new JSONArray(s) : s.isEmpty() ? null : new JSONObject(s));
        } catch (Throwable t) {
            JvUtils.rethrow(t);
        }
    }

    ////////////////////////////////////////////////////////////////////
    //// XML
    public void writeXML(Element elem) {
        for (JvNode child : childNodes) {
            if (child instanceof JvFieldNode && ((JvFieldNode) child).isNull()
                    || child instanceof FtList && ((FtList<?>) child).isUndefined() && child.isEmpty())
                continue;
            Element e = elem.getOwnerDocument().createElement(child.getNodeName());
            child.writeXML(e);
            elem.appendChild(e);
        }
    }

    public void readXML(Element elem) {
        beginUpdate();
        try {
            clear();
            for (org.w3c.dom.Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    JvNode child = findChildNode(n.getNodeName());
                    if (child != null)
                        child.readXML((Element) n);
                }
            }
        } finally {
            endUpdate();
        }
    }

    public String getXMLString() {
        try {
            org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(getNodeName());
            doc.appendChild(root);
            writeXML(root);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(sw));
            return sw.toString();
        } catch (Throwable t) {
            throw JvUtils.rethrow(t);
        }
    }

    public void setXMLString(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            org.w3c.dom.Document doc = dbf.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            readXML(doc.getDocumentElement());
        } catch (Throwable t) {
            JvUtils.rethrow(t);
        }
    }

    /** The XML text (as getXMLString). */
    public String getDocXML() {
        return getXMLString();
    }

    public void setDocXML(String xml) {
        setXMLString(xml);
    }

    @Override
    public String toString() {
        return getJSONString();
    }
}
