// Stand-in for the host's action that shows its own component in a toolbar.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.util.Key;
import javax.swing.JComponent;

public interface CustomComponentAction {
  Key<JComponent> COMPONENT_KEY = Key.create("customComponent");

  JComponent createCustomComponent(Presentation presentation, String place);
}
