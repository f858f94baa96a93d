// Stand-in for the host's toolbar of actions: its component and the component its actions act on.
package com.intellij.openapi.actionSystem;

import java.awt.Dimension;
import javax.swing.JComponent;

public interface ActionToolbar {
  Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new Dimension(22, 22);

  JComponent getComponent();
  JComponent getTargetComponent();
  void setTargetComponent(JComponent component);
}
