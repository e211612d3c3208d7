/*
 * Turns a toolset catalog, or the error from loading it, into an immutable view model for a tools
 * section. The model holds a visibility flag, the action the screen should offer, an optional
 * message and summary, and rows split into an "On" group and an "Off" group. ready builds one row
 * per toolset, and failure maps the error through OptionalReadFailure. filtered narrows an
 * existing ready model by a search query. Row construction relies on displayName and
 * looksLikeFunctionIds to clean raw names and descriptions before anything is shown or searched.
 */
package net.dorranex.android.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorranex.android.core.ToolsetCatalog;

public final class ToolsPresentation {
  public enum Action { NONE, RETRY, REPAIR }

  public final boolean visible;
  public final Action action;
  public final String message;
  public final String summary;
  public final List<Group> groups;

  private ToolsPresentation(
      boolean visible,
      Action action,
      String message,
      String summary,
      List<Group> groups) {
    this.visible = visible;
    this.action = action;
    this.message = message;
    this.summary = summary;
    this.groups = Collections.unmodifiableList(groups);
  }

  public static ToolsPresentation hidden() {
    return new ToolsPresentation(false, Action.NONE, null, null,
        Collections.<Group>emptyList());
  }

  public static ToolsPresentation ready(ToolsetCatalog catalog) {
    // A null catalog is routed through failure, so the result is whatever failure gives for an
    // IllegalStateException rather than an empty list.
    if (catalog == null) return failure(new IllegalStateException());
    List<Row> active = new ArrayList<Row>();
    List<Row> off = new ArrayList<Row>();
    for (ToolsetCatalog.Toolset toolset : catalog.toolsets) {
      Row row = new Row(toolset);
      if (toolset.enabled) active.add(row);
      else off.add(row);
    }
    // For example, three toolsets with one enabled give the summary "3 built in", one row under
    // "On" and two under "Off"; zero toolsets give "None", EMPTY_MESSAGE and no groups.
    int count = active.size() + off.size();
    String empty = count == 0 ? EMPTY_MESSAGE : null;
    String summary = count == 0 ? "None" : count + " built in";
    return new ToolsPresentation(true, Action.NONE, empty, summary, groups(active, off));
  }

  public static ToolsPresentation failure(Exception error) {
    // UNSUPPORTED hides the section. Key and connection problems ask for REPAIR with no message.
    // OFFLINE and every other kind offer RETRY, each with its own message.
    switch (OptionalReadFailure.of(error)) {
      case UNSUPPORTED:
        return hidden();
      case KEY_REJECTED:
      case CONNECTION_DETAILS:
        return new ToolsPresentation(true, Action.REPAIR, null, null,
            Collections.<Group>emptyList());
      case OFFLINE:
        return new ToolsPresentation(true, Action.RETRY, OFFLINE_MESSAGE, null,
            Collections.<Group>emptyList());
      default:
        return new ToolsPresentation(true, Action.RETRY, UNAVAILABLE_MESSAGE, null,
            Collections.<Group>emptyList());
    }
  }

  /**
   * The query is trimmed and lowercased in Locale.ROOT, then matched as a substring of each row's
   * search text; for example "  WEB " becomes "web" and matches the title "Web search". Failure
   * states, empty queries and models with no groups are returned unchanged.
   */
  public ToolsPresentation filtered(String rawQuery) {
    String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
    if (query.isEmpty() || action != Action.NONE || groups.isEmpty()) return this;
    List<Row> active = new ArrayList<Row>();
    List<Row> off = new ArrayList<Row>();
    for (Group group : groups) {
      for (Row row : group.rows) {
        if (row.searchText.contains(query)) {
          if (row.enabled) active.add(row);
          else off.add(row);
        }
      }
    }
    // When nothing matches, the whole section is hidden rather than shown with empty groups.
    // Otherwise the unfiltered summary is kept, the message is dropped, and rows keep their
    // original order.
    if (active.isEmpty() && off.isEmpty()) return hidden();
    return new ToolsPresentation(true, Action.NONE, null, summary, groups(active, off));
  }

  /**
   * Empty lists produce no group, so the result has zero, one or two groups, with "On" first
   * whenever it is present.
   */
  private static List<Group> groups(List<Row> active, List<Row> off) {
    List<Group> result = new ArrayList<Group>();
    if (!active.isEmpty()) result.add(new Group("On", active));
    if (!off.isEmpty()) result.add(new Group("Off", off));
    return result;
  }

  public static final class Row {
    public final String title;
    public final String description;
    public final boolean enabled;
    public final boolean needsSetup;
    public final String listTitle;
    private final String searchText;

    private Row(ToolsetCatalog.Toolset toolset) {
      // label and description are trimmed directly, so they must be non-null. A blank label falls
      // back to the toolset name.
      String label = toolset.label.trim();
      title = displayName(label.isEmpty() ? toolset.name : label);
      String parsed = toolset.description.trim();
      // Descriptions that only list function ids are not shown to the user.
      if (parsed.isEmpty() || looksLikeFunctionIds(parsed)) parsed = null;
      description = parsed;
      enabled = toolset.enabled;
      needsSetup = !toolset.configured;
      // Rows needing setup get a middle-dot marker in the list title; title itself stays bare for
      // details and search.
      listTitle = needsSetup ? title + " \u00b7 Needs setup" : title;
      // Only the title and the description actually shown are searchable, so a description dropped
      // as a function-id list never matches a query.
      searchText = (title + " " + (description == null ? "" : parsed)).toLowerCase(Locale.ROOT);
    }

    /**
     * For example, an enabled, unconfigured row described as "Reads files" gives "On\nNeeds
     * setup\n\nReads files".
     */
    public String details() {
      StringBuilder out = new StringBuilder(enabled ? "On" : "Off");
      if (needsSetup) out.append("\nNeeds setup");
      if (description != null) out.append("\n\n").append(description);
      return out.toString();
    }
  }

  public static final class Group {
    public final String title;
    public final List<Row> rows;

    private Group(String title, List<Row> rows) {
      this.title = title;
      this.rows = Collections.unmodifiableList(rows);
    }
  }

  /**
   * A known alias wins first, looked up by the trimmed, lowercased value. Values without "_", "-"
   * or "/" come back as is. Others are split on runs of those characters and spaces, lowercased,
   * and only the first word is capitalised, so "WEB_FETCH-v2" becomes "Web fetch v2". A value made
   * only of separators yields an empty string.
   */
  static String displayName(String value) {
    String raw = value == null ? "" : value.trim();
    String known = KNOWN.get(raw.toLowerCase(Locale.ROOT));
    if (known != null) return known;
    if (!raw.contains("_") && !raw.contains("-") && !raw.contains("/")) return raw;
    List<String> words = new ArrayList<String>();
    for (String word : raw.split("[_\\-/ ]+")) {
      if (!word.isEmpty()) words.add(word.toLowerCase(Locale.ROOT));
    }
    if (words.isEmpty()) return "";
    String first = words.get(0);
    words.set(0, first.substring(0, 1).toUpperCase(Locale.ROOT) + first.substring(1));
    return String.join(" ", words);
  }

  /**
   * Tokens are split on commas, spaces and newlines. Every token must contain an underscore and
   * use only lowercase letters, digits and underscores, and at least one token must exist.
   * "read_file, write_file" is true; "read_file and more" is false because "and" has no
   * underscore.
   */
  static boolean looksLikeFunctionIds(String value) {
    String[] tokens = value.split("[, \n]+");
    boolean found = false;
    for (String token : tokens) {
      if (token.isEmpty()) continue;
      if (!token.contains("_")) return false;
      for (int i = 0; i < token.length(); i++) {
        char ch = token.charAt(i);
        if (!Character.isLowerCase(ch) && !Character.isDigit(ch) && ch != '_') return false;
      }
      found = true;
    }
    return found;
  }

  /**
   * Keys are lowercase because lookups use the lowercased value, so "Terminal" also maps to "Your
   * computer".
   */
  private static final Map<String, String> KNOWN = new HashMap<String, String>();
  static {
    KNOWN.put("web_search", "Web search");
    KNOWN.put("web", "Web search");
    KNOWN.put("terminal", "Your computer");
    KNOWN.put("file", "Files");
    KNOWN.put("browser", "Web pages");
  }

  public static final String EMPTY_MESSAGE = "No tools listed.";
  public static final String OFFLINE_MESSAGE =
      "Can\u2019t reach your assistant. Tools will load when it\u2019s back.";
  public static final String UNAVAILABLE_MESSAGE = "Tools unavailable";
}
