// Stand-in for the host's shortcut set built from given shortcuts.
package com.intellij.openapi.actionSystem;

public class CustomShortcutSet implements ShortcutSet {
  private final Shortcut[] shortcuts;

  public CustomShortcutSet(Shortcut... shortcuts) { this.shortcuts = shortcuts.clone(); }

  /** Key strokes in the form of javax.swing.KeyStroke.getKeyStroke(String), e.g. "control ENTER". */
  public static CustomShortcutSet fromString(String... keyStrokes) {
    Shortcut[] shortcuts = new Shortcut[keyStrokes.length];
    for (int i = 0; i < keyStrokes.length; i++) shortcuts[i] = new KeyboardShortcut(javax.swing.KeyStroke.getKeyStroke(keyStrokes[i]), null);
    return new CustomShortcutSet(shortcuts);
  }

  @Override public Shortcut[] getShortcuts() { return shortcuts.clone(); }
}
