package com.alvorio.cl.document;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A field of a data document. It holds one value (null when empty); each field type decides how a
 * value is stored, and the getters convert the stored value to what the caller asks for.
 * A field never set (or cleared) is undefined; one set to null is defined and null. A change of
 * the value is told to the data change listeners.
 */
public class JvFieldNode extends JvDBFieldNode {
    private Object value = null;
    private boolean defined = false;

    public JvFieldNode() {
        super();
    }

    public JvFieldNode(JvNode parentNode) {
        super(parentNode);
    }

    /** Turns a value into this field's stored form. */
    protected Object convert(Object v) {
        return v;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object v) {
        change(v == null ? null : convert(v instanceof JvFieldNode ? ((JvFieldNode) v).getValue() : v), true);
    }

    private void change(Object newValue, boolean nowDefined) {
        Object old = value;
        value = newValue;
        defined = nowDefined;
        if (!Objects.deepEquals(old, newValue))
            fireDataChanged(this);
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    /** True when the field was never given a value, not even null (in a loaded document: absent). */
    public boolean isUndefined() {
        return !defined;
    }

    /** The string value, or the first of defaults that is not null. */
    public String isNull(String... defaults) {
        if (!isNull())
            return getString();
        for (String d : defaults)
            if (d != null)
                return d;
        return null;
    }

    public void setNull() {
        change(null, true);
    }

    @Override
    public void clear() {
        change(null, false);
    }

    @Override
    public boolean isEmpty() {
        return value == null || getString().isEmpty();
    }

    @Override
    public void assign(JvNode src) {
        if (src instanceof JvFieldNode && !((JvFieldNode) src).isUndefined())
            setValue(((JvFieldNode) src).getValue());
        else
            clear();
    }

    //// Strings
    @Override
    public String getString() {
        return value == null ? null : valueToString(value);
    }

    protected String valueToString(Object v) {
        if (v instanceof Date)
            return new SimpleDateFormat(JvDate2.ISO_TIMESTAMP).format((Date) v);
        if (v instanceof LookupItem)
            return Integer.toString(((LookupItem) v).getCode());
        return v.toString();
    }

    @Override
    public void setString(String s) {
        setValue(s);
    }

    /** The value as shown: dates in the display format (else the type's default), others as text; null when empty. */
    @Override
    public String getDisplayText() {
        if (value == null)
            return null;
        if (value instanceof Date) {
            String f = getDisplayFormat();
            return new SimpleDateFormat(f != null ? f : getDefaultDateFormat()).format((Date) value);
        }
        return getString();
    }

    /** The date pattern of the display text when none is set. */
    protected String getDefaultDateFormat() {
        return VgsDef.ShortDateTimeFormat;
    }

    /** The display text escaped for HTML, line breaks as &lt;br/&gt;; "" when empty. */
    public String getHtmlString() {
        return JvString.escapeHtml(getDisplayText()).replace("\n", "<br/>");
    }

    /**
     * Keeps this field equal to source while owner lives. One way (twoWay false) it shows the
     * source's display text; two way it holds the source's text and its own changes go back to the
     * source.
     */
    public void bindData(IvHR owner, JvFieldNode source, boolean twoWay) {
        JvDataChangeAdapter binding = new JvDataChangeAdapter(owner) {
            private boolean busy = false;

            @Override
            public void dataChanged(Object src, JvNode field) {
                if (busy)
                    return;
                busy = true;
                try {
                    if (field == JvFieldNode.this)
                        source.setString(getString());
                    else
                        setString(twoWay ? source.getString() : source.getDisplayText());
                } finally {
                    busy = false;
                }
            }
        };
        source.addDataChangeListener(binding);
        if (twoWay)
            addDataChangeListener(binding);
        binding.dataChanged(source, source);
    }

    /** A date value in the pattern; "" when empty. */
    public String format(String pattern) {
        return format(pattern, java.util.Locale.getDefault());
    }

    /** A date value in the pattern, month and day names in the locale's language; "" when empty. */
    public String format(String pattern, java.util.Locale locale) {
        Date d = getDate();
        return d == null ? "" : new SimpleDateFormat(pattern, locale).format(d);
    }

    public String getNullString() {
        String s = getString();
        return s == null || s.isEmpty() ? null : s;
    }

    public String getEmptyString() {
        String s = getString();
        return s == null ? "" : s;
    }

    public boolean isSameString(String s) {
        String v = getString();
        return v == null ? s == null : v.equals(s);
    }

    /** Same text as the other field's; two empty fields are the same. */
    public boolean isSameString(JvFieldNode other) {
        return isSameString(other == null ? null : other.getString());
    }

    //// Numbers
    private Number getNumber() {
        if (value == null)
            return 0;
        if (value instanceof Number)
            return (Number) value;
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        if (value instanceof LookupItem)
            return ((LookupItem) value).getCode();
        if (value instanceof Date)
            return ((Date) value).getTime();
        String s = value.toString().trim();
        if (s.isEmpty())
            return 0;
        try {
            return s.contains(".") ? (Number) Double.parseDouble(s) : (Number) Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getInt() {
        return getNumber().intValue();
    }

    public void setInt(int v) {
        setValue(v);
    }

    public long getLong() {
        return getNumber().longValue();
    }

    public void setLong(long v) {
        setValue(v);
    }

    public float getFloat() {
        return getNumber().floatValue();
    }

    public void setFloat(float v) {
        setValue(v);
    }

    public double getDouble() {
        return getNumber().doubleValue();
    }

    public void setDouble(double v) {
        setValue(v);
    }

    /** Money in hundredths of the currency unit (see FtCurrency.encodeMoney). */
    public long getMoney() {
        return getLong();
    }

    public void setMoney(long v) {
        setValue(v);
    }

    //// Booleans
    public boolean getBoolean() {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public void setBoolean(boolean v) {
        setValue(v);
    }

    //// Dates
    public Date getDate() {
        if (value == null)
            return null;
        if (value instanceof Date)
            return (Date) value;
        if (value instanceof Number)
            return new Date(((Number) value).longValue());
        return parseDate(value.toString());
    }

    public void setDate(Date d) {
        setValue(d);
    }

    /** The date and time value (as getDate). */
    public Date getTime() {
        return getDate();
    }

    public GregorianCalendar getGregorianCalendar() {
        Date d = getDate();
        if (d == null)
            return null;
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(d);
        return c;
    }

    public void setCalendar(Calendar c) {
        setValue(c == null ? null : c.getTime());
    }

    public JvDate2 getDate2() {
        Date d = getDate();
        return d == null ? null : new JvDate2(d);
    }

    public void setDate2(JvDate2 d) {
        setValue(d == null ? null : d.getDate());
    }

    public static Date parseDate(String s) {
        if (s == null || s.trim().isEmpty())
            return null;
        String t = s.trim();
        String[] formats = { JvDate2.ISO_TIMESTAMP, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
                "yyyy-MM-dd" };
        for (String f : formats) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(t);
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    //// Binary data, kept as Base64 text
    public byte[] getBytes() {
        String s = getNullString();
        return s == null ? null : Base64.getMimeDecoder().decode(s);
    }

    public void setBytes(byte[] data) {
        setValue(data == null ? null : Base64.getEncoder().encodeToString(data));
    }

    //// JSON and XML
    @Override
    public Object toJSON() {
        return value == null ? null : value instanceof Date || value instanceof LookupItem ? valueToString(value) : value;
    }

    @Override
    public void fromJSON(Object json) {
        if (json == null || json == JSONObject.NULL)
            setNull();
        else
            setValue(json);
    }

    @Override
    public void writeXML(Element elem) {
        if (value != null)
            elem.setTextContent(getString());
    }

    @Override
    public void readXML(Element elem) {
        String s = elem.getTextContent();
        if (s == null)
            clear();
        else
            setString(s);
    }

    @Override
    public String toString() {
        return getEmptyString();
    }
}
