// Stand-in for the host's keymap helpers; the stand-in host has no keymap, so no action has shortcuts in it.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.ShortcutSet;

public final class KeymapUtil {
  private KeymapUtil() {}

  public static String getShortcutText(com.intellij.openapi.actionSystem.Shortcut shortcut) {
    return shortcut instanceof com.intellij.openapi.actionSystem.KeyboardShortcut ks && ks.getFirstKeyStroke() != null
           ? java.awt.event.InputEvent.getModifiersExText(ks.getFirstKeyStroke().getModifiers()).replace('+', ' ').trim() + " " + java.awt.event.KeyEvent.getKeyText(ks.getFirstKeyStroke().getKeyCode())
           : shortcut.toString();
  }

  public static ShortcutSet getActiveKeymapShortcuts(String actionId) { return new CustomShortcutSet(); }
}
