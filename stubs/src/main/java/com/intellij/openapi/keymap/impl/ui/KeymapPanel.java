// Stand-in for the host's keymap settings page: an empty page with nothing to apply.
package com.intellij.openapi.keymap.impl.ui;

import com.intellij.openapi.options.Configurable;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class KeymapPanel extends JPanel implements Configurable {
  @Override
  public String getDisplayName() { return "Keymap"; }

  @Override
  public JComponent createComponent() { return this; }

  @Override
  public boolean isModified() { return false; }

  @Override
  public void apply() {}
}
