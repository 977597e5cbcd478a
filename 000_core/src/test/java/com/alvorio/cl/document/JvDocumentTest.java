/*
 * Declares a document type with one field of each kind, a nested node, a list of nodes and a
 * lookup, then drives it through setters, JSON and XML loading, data binding and listeners. Fields
 * have three states: undefined (never set), null, and a value, and the tests show which operation
 * leads to which. sample() fills every field so each conversion is exercised. changeNotification
 * shows that a field's listeners hear a change before the document's and that a bulk change is
 * reported once.
 */
package com.alvorio.cl.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.lookup.LookupItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The data-document model: field conversions and nulls, copies, JSON and XML round trips of nested
 * nodes, lists and lookups, and change notification.
 */
public class JvDocumentTest {

    /**
     * The lookup items are held in static fields, and the test data refers to them by code, so XML
     * Color 1 reads back as Red and JSON Color 2 as Green.
     */
    public static class LkColor {
        public static final LookupItem Red = new LookupItem(1, "Red");
        public static final LookupItem Green = new LookupItem(2, "Green");
    }

    public static class DOPart extends JvNode {
        public final FtString Code = new FtString(this);
        public final FtInteger Qty = new FtInteger(this);

        public DOPart(JvNode parentNode) {
            super(parentNode);
        }
    }

    public static class DOThing extends JvDocument {
        public final FtUUID ThingId = new FtUUID(this);
        public final FtString Name = new FtString(this);
        public final FtInteger Count = new FtInteger(this);
        public final FtFloat Rate = new FtFloat(this);
        public final FtBoolean Active = new FtBoolean(this);
        public final FtCurrency Price = new FtCurrency(this);
        public final FtDate Day = new FtDate(this);
        public final FtTimestamp Stamp = new FtTimestamp(this);
        public final FtLookup<LkColor> Color = new FtLookup<>(this, LkColor.class);
        public final FtStringArray Tags = new FtStringArray(this);
        public final FtIntArray Codes = new FtIntArray(this);
        /**
         * Items are written as Part elements inside the PartList element, as the server XML
         * further down shows.
         */
        public final FtList<DOPart> PartList = new FtList<>(this, DOPart.class, "Part");
        public final DOInfo Info = new DOInfo(this);

        public DOThing() {
        }

        public static class DOInfo extends JvNode {
            public final FtString Note = new FtString(this);
            public final JvActionNode ActionEdit = new JvActionNode(this);

            public DOInfo(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /**
     * Name holds XML special characters and Note a line break, so serialisation has to escape
     * them. The second part sets only Code, which leaves its Qty unset.
     */
    private static DOThing sample() {
        DOThing d = new DOThing();
        d.ThingId.setString("6F9619FF-8B86-D011-B42D-00CF4FC964FF");
        d.Name.setString("Pass <A&B>");
        d.Count.setInt(3);
        d.Rate.setDouble(1.25);
        d.Active.setBoolean(true);
        d.Price.setMoney(1250);
        d.Day.setDate2(JvDate2.encodeDate(2024, 2, 29));
        // Midnight of 2024-03-01 plus 90 minutes and 7 seconds gives 01:30:07, the time the XML
        // test reads back.
        d.Stamp.setDate2(JvDate2.encodeDate(2024, 3, 1).addMins(90).addSecs(7));
        d.Color.setLkValue(LkColor.Green);
        d.Tags.setArray(new String[] { "a", "b c" });
        d.Codes.setArray(new int[] { 4, 5 });
        DOPart p = d.PartList.add();
        p.Code.setString("P1");
        p.Qty.setInt(2);
        d.PartList.add().Code.setString("P2");
        d.Info.Note.setString("line1\nline2");
        d.Info.ActionEdit.Enabled.setBoolean(true);
        return d;
    }

    @Test
    public void undefinedIsNotNull() {
        DOThing d = new DOThing();
        assertTrue(d.Name.isUndefined());
        d.Name.setNull();
        assertFalse(d.Name.isUndefined());
        assertTrue(d.Name.isNull());
        // clear() returns the field to undefined, unlike setNull().
        d.Name.clear();
        assertTrue(d.Name.isUndefined());

        DOThing e = new DOThing();
        // A JSON null makes Name null, while fields whose keys are absent, such as Rate, stay
        // undefined.
        e.setJSONString("{\"Name\":null,\"Count\":5}");
        assertFalse(e.Name.isUndefined());
        assertTrue(e.Name.isNull());
        assertTrue(e.Rate.isUndefined());

        // a list never set stays unset through JSON and XML; an emptied one stays set
        assertTrue(e.PartList.isUndefined());
        DOThing f = new DOThing();
        // The JSON written from e holds nothing for the unset list, so f's list is still undefined
        // after reading it.
        f.setJSONString(e.getJSONString());
        assertTrue(f.PartList.isUndefined());
        // empty() marks the list as set with zero items, and the XML carries that state across.
        e.PartList.empty();
        f.loadFromString(e.getXMLString());
        assertFalse(f.PartList.isUndefined());
        assertTrue(f.PartList.isEmpty());
    }

    @Test
    public void bindingFollowsTheSource() {
        DOThing src = sample();
        DOThing ui = new DOThing();
        com.alvorio.cl.JvHRObject owner = new com.alvorio.cl.JvHRObject(null);
        // With true the binding also writes back: setting "9" on ui.Name turns src.Count into 9.
        // The binding with false on the next line is only checked for reading, where Note shows
        // the day's display text.
        ui.Name.bindData(owner, src.Count, true);
        ui.Info.Note.bindData(owner, src.Day, false);
        assertEquals("3", ui.Name.getString());
        src.Count.setInt(4);
        assertEquals("4", ui.Name.getString());
        ui.Name.setString("9");
        assertEquals(9, src.Count.getInt());
        assertEquals(src.Day.getDisplayText(), ui.Info.Note.getString());
        owner.free(); // the binding ends with its owner
        src.Count.setInt(5);
        // Once the owner is freed, changes to src no longer reach ui, which keeps its last value
        // "9".
        assertEquals("9", ui.Name.getString());
    }

    @Test
    public void readsTheXmlTheServerSends() {
        // as the back office answers: declaration, indentation, entities, elements this side does not know
        DOThing d = sample();
        // The root element's name differs from the class name, Added is unknown and skipped, and "
        // 7 " is read as 7 despite its spaces.
        d.setXMLString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DOCmd_Thing>\n"
                + "  <Name>A &amp; B &lt;C&gt;</Name>\n  <Added><X>1</X></Added>\n  <Count> 7 </Count>\n"
                + "  <Price>1999</Price>\n  <Active>true</Active>\n  <Color>1</Color>\n"
                + "  <Day>2024-02-29</Day>\n  <Stamp>2024-03-01T01:30:07</Stamp>\n  <Tags>a,b</Tags>\n"
                + "  <PartList>\n    <Part><Code>P1</Code></Part>\n    <Part>\n      <Code>P2</Code>\n      <Qty>4</Qty>\n    </Part>\n  </PartList>\n"
                + "  <Info/>\n</DOCmd_Thing>");
        assertEquals("A & B <C>", d.Name.getString());
        assertEquals(7, d.Count.getInt());
        assertEquals(1999, d.Price.getMoney());
        assertTrue(d.Active.getBoolean());
        assertSame(LkColor.Red, d.Color.getLkValue());
        assertEquals("2024-02-29", d.Day.getDate2().getXMLDate());
        assertEquals("2024-03-01T01:30:07", d.Stamp.getDate2().getXMLDateTime());
        assertArrayEquals(new String[] { "a", "b" }, d.Tags.getArray());
        assertEquals(2, d.PartList.getSize());
        // The first Part element has no Qty, so that item's Qty is null.
        assertTrue(d.PartList.getItem(0).Qty.isNull());
        assertEquals(4, d.PartList.getItem(1).Qty.getInt());
        // what the answer leaves out is empty, not kept from before
        assertTrue(d.ThingId.isNull());
        assertTrue(d.Rate.isNull());
        assertTrue(d.Info.Note.isNull());
        assertTrue(d.Codes.isNull());
    }

    @Test
    public void readsSettingsJson() {
        // plugin settings as the server stores them: numbers, numbers as text, codes and nulls
        DOThing d = new DOThing();
        // The key "count" differs in case from the field Count and carries text, yet Count reads
        // 9600. The unknown key Other is skipped.
        d.setJSONString("{\"count\": \"9600\", \"Color\": 2, \"Active\": false, \"Rate\": 0.5, \"Name\": null,"
                + " \"PartList\": [{\"Code\": \"P1\", \"Qty\": 3}], \"Info\": {\"Note\": \"n\"}, \"Other\": 1}");
        assertEquals(9600, d.Count.getInt());
        assertSame(LkColor.Green, d.Color.getLkValue());
        assertFalse(d.Active.isNull());
        assertFalse(d.Active.getBoolean());
        assertEquals(0.5, d.Rate.getDouble(), 0);
        assertTrue(d.Name.isNull());
        assertFalse(d.Name.isUndefined());
        assertEquals(3, d.PartList.getItem(0).Qty.getInt());
        assertEquals("n", d.Info.Note.getString());
        // A key missing from the JSON leaves a new document's field undefined, whereas the XML
        // load above turned missing fields null.
        assertTrue(d.Price.isUndefined());
    }

    @Test
    public void changeNotification() {
        DOThing d = sample();
        List<String> heard = new ArrayList<>();
        IvDataChangeListener onName = (src, field) -> heard.add("name:" + field.getNodeName());
        IvDataChangeListener onDoc = (src, field) -> heard.add("doc:" + field.getNodeName());
        d.Name.addDataChangeListener(onName);
        d.addDataChangeListener(onDoc);

        d.Name.setString("Pass <A&B>"); // same value: nothing
        assertTrue(heard.isEmpty());
        d.Name.setString("New");
        // The field's own listener is told first, then the document's listener.
        assertEquals("[name:Name, doc:Name]", heard.toString());

        heard.clear();
        d.PartList.add();
        // Adding an item is reported to the document under the list's name. No field listener is
        // involved.
        assertEquals("[doc:PartList]", heard.toString());

        // a bulk change is told once it is complete: the field itself, then the document once
        heard.clear();
        DOThing other = sample();
        other.Name.setString("Other");
        other.Count.setInt(8);
        d.assign(other);
        // Name and Count both differ from d, yet only two calls arrive: one for Name's listener
        // and one for the document.
        assertEquals(2, heard.size());
        assertEquals("name:Name", heard.get(0));
        assertTrue(heard.get(1).startsWith("doc:"));

        // a field of a list item is heard by the document, naming the field
        heard.clear();
        d.PartList.getItem(0).Qty.setInt(5);
        assertEquals("[doc:Qty]", heard.toString());

        // a listener in the owner tree stops hearing once freed
        heard.clear();
        com.alvorio.cl.JvHRObject owner = new com.alvorio.cl.JvHRObject(null);
        // The adapter belongs to owner, so freeing owner removes it from Count. The first setInt
        // reaches the adapter and then the document, the second reaches only the document.
        d.Count.addDataChangeListener(new com.alvorio.cl.JvDataChangeAdapter(owner) {
            @Override
            public void dataChanged(Object source, JvNode field) {
                heard.add("adapter");
            }
        });
        d.Count.setInt(1);
        owner.free();
        d.Count.setInt(2);
        assertEquals("[adapter, doc:Count, doc:Count]", heard.toString());

        heard.clear();
        d.removeDataChangeListener(onDoc);
        d.Name.setNull();
        // With the document listener removed, only Name's own listener hears the change.
        assertEquals("[name:Name]", heard.toString());
    }
}
