// Stand-in for the host's named text attributes of a color scheme.
package com.intellij.openapi.editor.colors;

public final class TextAttributesKey {
  private final String name;
  private final TextAttributesKey fallback;

  private TextAttributesKey(String name, TextAttributesKey fallback) { this.name = name; this.fallback = fallback; }

  /**
   * Each call makes a new key in this stub, so two calls with one name give distinct keys, while
   * the IntelliJ Platform gives the one registered key for that name.
   */
  public static TextAttributesKey createTextAttributesKey(String name) { return new TextAttributesKey(name, null); }
  public static TextAttributesKey createTextAttributesKey(String name, TextAttributesKey fallback) { return new TextAttributesKey(name, fallback); }
  public String getExternalName() { return name; }
  public TextAttributesKey getFallbackAttributeKey() { return fallback; }
  @Override public String toString() { return name; }

  private com.intellij.openapi.editor.markup.TextAttributes defaultAttributes;

  /** A key whose attributes, where a scheme sets none, are the given defaults. */
  public static TextAttributesKey createTextAttributesKey(String name, com.intellij.openapi.editor.markup.TextAttributes defaultAttributes) {
    TextAttributesKey key = new TextAttributesKey(name, null);
    key.defaultAttributes = defaultAttributes;
    return key;
  }

  public com.intellij.openapi.editor.markup.TextAttributes getDefaultAttributes() { return defaultAttributes; }
}
