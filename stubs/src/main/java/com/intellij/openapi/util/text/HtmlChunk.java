// Stand-in for the host's piece of HTML: escaped text, tags and wrapping.
package com.intellij.openapi.util.text;

public final class HtmlChunk {
  private final String html;

  private HtmlChunk(String html) { this.html = html; }

  public static HtmlChunk text(String text) {
    return new HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
  }
  public static HtmlChunk raw(String html) { return new HtmlChunk(html); }
  public static HtmlChunk nbsp() { return new HtmlChunk("&nbsp;"); }
  public static HtmlChunk br() { return new HtmlChunk("<br/>"); }
  public static HtmlChunk empty() { return new HtmlChunk(""); }

  public HtmlChunk wrapWith(String tag) { return new HtmlChunk("<" + tag + ">" + html + "</" + tag + ">"); }
  public HtmlChunk bold() { return wrapWith("b"); }
  public boolean isEmpty() { return html.isEmpty(); }
  @Override public String toString() { return html; }
}
