// Stand-in for the host's marker of actions with a selected state, kept in the presentation.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;

public interface Toggleable {
  Key<Boolean> SELECTED_KEY = Key.create("selected");

  static boolean isSelected(Presentation presentation) { return Boolean.TRUE.equals(presentation.getClientProperty(SELECTED_KEY)); }
  static void setSelected(Presentation presentation, boolean selected) { presentation.putClientProperty(SELECTED_KEY, selected); }
}
