// Stand-in for the host's piece of HTML: escaped text, tags and wrapping.
package com.intellij.openapi.util.text;

public final class HtmlChunk {
  private final String html;

  private HtmlChunk(String html) { this.html = html; }

  public static HtmlChunk text(String text) {
    return new HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
  }
  public static HtmlChunk raw(String html) { return new HtmlChunk(html); }
  /**
   * Element here is not an HtmlChunk, so it cannot be appended to an HtmlBuilder or wrapped,
   * unlike IntelliJ, where Element extends HtmlChunk.
   */
  public static Element tag(String tagName) { return new Element(tagName, "", ""); }

  /** A tag with attributes and content, built up step by step. */
  public static final class Element {
    private final String tagName;
    private final String attributes;
    private final String content;

    private Element(String tagName, String attributes, String content) {
      this.tagName = tagName;
      this.attributes = attributes;
      this.content = content;
    }

    public Element attr(String name, String value) { return new Element(tagName, attributes + " " + name + "=\"" + text(value) + "\"", content); }
    public Element addText(String text) { return new Element(tagName, attributes, content + text(text)); }
    public Element addRaw(String html) { return new Element(tagName, attributes, content + html); }
    @Override public String toString() { return "<" + tagName + attributes + ">" + content + "</" + tagName + ">"; }
  }
  public static HtmlChunk nbsp() { return new HtmlChunk("&nbsp;"); }
  public static HtmlChunk br() { return new HtmlChunk("<br/>"); }
  public static HtmlChunk empty() { return new HtmlChunk(""); }

  public HtmlChunk wrapWith(String tag) { return new HtmlChunk("<" + tag + ">" + html + "</" + tag + ">"); }
  public HtmlChunk bold() { return wrapWith("b"); }
  public boolean isEmpty() { return html.isEmpty(); }
  @Override public String toString() { return html; }
}
