// Stand-in for the host's keymap helpers; the stand-in host has no keymap, so no action has shortcuts in it.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.ShortcutSet;

public final class KeymapUtil {
  private KeymapUtil() {}

  public static ShortcutSet getActiveKeymapShortcuts(String actionId) { return new CustomShortcutSet(); }
}
