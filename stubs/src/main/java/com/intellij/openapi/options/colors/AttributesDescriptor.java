// Stand-in for the host's entry of a color settings page that edits text attributes.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import java.util.function.Supplier;

public final class AttributesDescriptor {
  private final Supplier<String> displayName;
  private final TextAttributesKey key;

  public AttributesDescriptor(String displayName, TextAttributesKey key) { this(() -> displayName, key); }
  public AttributesDescriptor(Supplier<String> displayName, TextAttributesKey key) { this.displayName = displayName; this.key = key; }

  public String getDisplayName() { return displayName.get(); }
  public TextAttributesKey getKey() { return key; }
}
