package com.alvorio.ticket.library;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.library.DocTemplateFormatter;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DODynBase;
import com.alvorio.ticket.dataobject.DOMetaDataItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a document template with data. A placeholder is "${Path}" or "${Path|pattern}": Path is
 * a dotted path into a data source added with addDataSource (a source added with a name is reached
 * as "Name.Path", one added with a null name directly), or "Lang.Group.Text" for a language text.
 * Amounts are formatted as main currency, dates with the pattern (default dd/MM/yyyy, dd/MM/yyyy
 * HH:mm for timestamps), lookups by their description; the output escapes each value. A path
 * that leads to no field gives an empty text. A path through a dynamic data source (DODynBase)
 * that holds only its reference gets the entity's data from the output first
 * (IDocTemplateOutput.getDynDataSource); its meta data are reached by their field code, e.g.
 * "Account.FirstName".
 * A list is written with a section "${#ListPath}...${/ListPath}": the text between is repeated for
 * each item of the list, and in it the paths lead first into the item (e.g. "${#SaleItemList}
 * ${Quantity} ${ProductName}\n${/SaleItemList}").
 */
public class DocTemplateParser {

    /** A section (groups 1, 2) or a placeholder (groups 3, 4). */
    private static final Pattern PLACEHOLDER =
            Pattern.compile("\\$\\{#([^}]+)\\}(.*?)\\$\\{/\\1\\}|\\$\\{([^}|#/][^}|]*)(?:\\|([^}]*))?\\}", Pattern.DOTALL);

    private final DOWsLang.DOLangItem lang;
    private final DocTemplateFormatter formatter;
    private final IDocTemplateOutput output;
    private final List<String> names = new ArrayList<>();
    private final List<JvNode> sources = new ArrayList<>();

    public DocTemplateParser(DOWsLang.DOLangItem lang, DocTemplateFormatter formatter, IDocTemplateOutput output) {
        this.lang = lang;
        this.formatter = formatter;
        this.output = output;
    }

    public void addDataSource(String name, JvNode dataSource) {
        names.add(name);
        sources.add(dataSource);
    }

    public String parse(String template) {
        if (template == null)
            return null;
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value;
            if (m.group(1) != null) {
                value = parseSection(findNode(m.group(1).trim()), m.group(2));
            } else {
                value = format(asField(findNode(m.group(3).trim())), m.group(4));
                if (output != null)
                    value = output.escape(value);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The text repeated for each item of the list, the item first among the data sources. */
    private String parseSection(JvNode list, String text) {
        StringBuilder sb = new StringBuilder();
        if (list instanceof FtList) {
            for (JvNode item : (FtList<?>) list) {
                DocTemplateParser inner = new DocTemplateParser(lang, formatter, output);
                inner.addDataSource(null, item);
                inner.names.addAll(names);
                inner.sources.addAll(sources);
                sb.append(inner.parse(text));
            }
        }
        return sb.toString();
    }

    /** The first node the path leads to in the sources (a field or a list), or null. */
    private JvNode findNode(String path) {
        if (path.startsWith("Lang.") && lang != null)
            return lang.findNode(path.substring(5));
        for (int i = 0; i < sources.size(); i++) {
            String name = names.get(i);
            JvNode node = null;
            if (name == null)
                node = findNode(sources.get(i), path);
            else if (path.startsWith(name + "."))
                node = findNode(sources.get(i), path.substring(name.length() + 1));
            if (node instanceof JvFieldNode || node instanceof FtList)
                return node;
        }
        return null;
    }

    /** Follows the dotted path, loading the dynamic data sources it passes through. */
    private JvNode findNode(JvNode root, String path) {
        JvNode node = root;
        for (String part : path.split("\\.")) {
            if (node instanceof DODynBase)
                loadDynData((DODynBase) node);
            JvNode child = node.findChildNode(part);
            if (child == null && node instanceof DODynBase)
                child = findMetaValue((DODynBase) node, part);
            if (child == null)
                return null;
            node = child;
        }
        return node;
    }

    /** The source with its entity's name and meta data, loaded once through the output. */
    private DODynBase loadDynData(DODynBase dyn) {
        if (!dyn.isDownloaded() && output != null) {
            String entityId = (dyn instanceof DOAccount) ? ((DOAccount) dyn).AccountId.getNullString() : null;
            DODynBase data = (entityId == null) ? null : output.getDynDataSource(dyn.EntityType.getLkValue(), entityId);
            if (data != null) {
                dyn.DisplayName.assign(data.DisplayName);
                dyn.MetaDataList.assign(data.MetaDataList);
            }
            dyn.setDownloaded(true);
        }
        return dyn;
    }

    private static JvNode findMetaValue(DODynBase dyn, String metaFieldCode) {
        for (DOMetaDataItem item : dyn.MetaDataList)
            if (item.MetaFieldCode.isSameString(metaFieldCode))
                return item.Value;
        return null;
    }

    private static JvFieldNode asField(JvNode node) {
        return (node instanceof JvFieldNode) ? (JvFieldNode) node : null;
    }

    private String format(JvFieldNode field, String pattern) {
        if (field == null || field.isNull())
            return "";
        if (field instanceof FtCurrency && formatter != null)
            return formatter.formatMoney(field.getMoney());
        if (field instanceof FtTimestamp && formatter != null)
            return formatter.formatDate(field.getDate2(), pattern == null ? "dd/MM/yyyy HH:mm" : pattern);
        if (field instanceof FtDate && formatter != null)
            return formatter.formatDate(field.getDate2(), pattern == null ? "dd/MM/yyyy" : pattern);
        if (field instanceof FtLookup) {
            LookupItem item = ((FtLookup<?>) field).getLkValue();
            if (item != null)
                return (lang == null) ? item.getDescription() : item.getDescription(lang);
        }
        if (field instanceof com.alvorio.cl.document.FtITL)
            return ((com.alvorio.cl.document.FtITL) field).getText();
        return field.getString();
    }
}
