// Stand-in for the host's icon in an editor's gutter: its icon, tooltip and click action; renderers compare by value.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.Icon;

public abstract class GutterIconRenderer {
  public abstract Icon getIcon();

  public String getTooltipText() { return null; }

  public AnAction getClickAction() { return null; }

  public boolean isNavigateAction() { return false; }

  @Override public abstract boolean equals(Object obj);

  @Override public abstract int hashCode();
}
