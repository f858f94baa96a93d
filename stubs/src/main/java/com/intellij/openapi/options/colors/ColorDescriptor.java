// Stand-in for the host's entry of a color settings page: a display name and the color it edits.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.ColorKey;
import java.util.function.Supplier;

public final class ColorDescriptor {
  public enum Kind { BACKGROUND, FOREGROUND }

  private final Supplier<String> displayName;
  private final ColorKey key;
  private final Kind kind;

  public ColorDescriptor(String displayName, ColorKey key, Kind kind) { this(() -> displayName, key, kind); }
  public ColorDescriptor(Supplier<String> displayName, ColorKey key, Kind kind) {
    this.displayName = displayName;
    this.key = key;
    this.kind = kind;
  }

  public String getDisplayName() { return displayName.get(); }
  public ColorKey getKey() { return key; }
  public Kind getKind() { return kind; }
}
