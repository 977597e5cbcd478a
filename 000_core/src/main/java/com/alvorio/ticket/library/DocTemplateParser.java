package com.alvorio.ticket.library;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.library.DocTemplateFormatter;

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
 * that leads to no field gives an empty text.
 */
public class DocTemplateParser {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}|]+)(?:\\|([^}]*))?\\}");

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
      String value = format(findField(m.group(1).trim()), m.group(2));
      if (output != null)
        value = output.escape(value);
      m.appendReplacement(sb, Matcher.quoteReplacement(value));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private JvFieldNode findField(String path) {
    if (path.startsWith("Lang.") && lang != null)
      return asField(lang.findNode(path.substring(5)));
    for (int i = 0; i < sources.size(); i++) {
      String name = names.get(i);
      JvNode node = null;
      if (name == null)
        node = sources.get(i).findNode(path);
      else if (path.startsWith(name + "."))
        node = sources.get(i).findNode(path.substring(name.length() + 1));
      if (node instanceof JvFieldNode)
        return (JvFieldNode) node;
    }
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
