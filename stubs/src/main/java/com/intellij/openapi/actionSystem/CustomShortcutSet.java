// Stand-in for the host's shortcut set built from given shortcuts.
package com.intellij.openapi.actionSystem;

public class CustomShortcutSet implements ShortcutSet {
  private final Shortcut[] shortcuts;

  public CustomShortcutSet(Shortcut... shortcuts) { this.shortcuts = shortcuts.clone(); }

  @Override public Shortcut[] getShortcuts() { return shortcuts.clone(); }
}
