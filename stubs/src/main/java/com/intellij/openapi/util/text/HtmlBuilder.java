// Stand-in for the host's HTML builder: chunks appended in order.
package com.intellij.openapi.util.text;

public final class HtmlBuilder {
  private final StringBuilder sb = new StringBuilder();

  public HtmlBuilder append(HtmlChunk chunk) { sb.append(chunk); return this; }
  public HtmlBuilder append(String text) { return append(HtmlChunk.text(text)); }
  public HtmlBuilder br() { return append(HtmlChunk.br()); }
  public HtmlBuilder nbsp() { return append(HtmlChunk.nbsp()); }
  public boolean isEmpty() { return sb.length() == 0; }
  public HtmlChunk toFragment() { return HtmlChunk.raw(sb.toString()); }
  public HtmlChunk wrapWith(String tag) { return toFragment().wrapWith(tag); }
  public HtmlChunk wrapWithHtmlBody() { return wrapWith("body").wrapWith("html"); }
  @Override public String toString() { return sb.toString(); }
}
