// Stand-in for the host's common shortcut sets.
package com.intellij.openapi.actionSystem;

import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;

public final class CommonShortcuts {
  private CommonShortcuts() {}
  public static final ShortcutSet ENTER = new CustomShortcutSet(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), null));
}
