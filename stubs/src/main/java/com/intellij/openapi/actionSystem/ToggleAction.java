// Stand-in for the host's on/off action: performing it flips the selected state.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import java.util.function.Supplier;

public abstract class ToggleAction extends AnAction {
  public ToggleAction() {}
  public ToggleAction(String text) { super(text); }
  public ToggleAction(Supplier<String> text) { super(text); }
  public ToggleAction(String text, String description, Icon icon) { super(text, description, icon); }
  public ToggleAction(Supplier<String> text, Supplier<String> description, Icon icon) { super(text, description, icon); }

  public abstract boolean isSelected(AnActionEvent e);
  public abstract void setSelected(AnActionEvent e, boolean state);

  /**
   * Unlike the platform's, this does not write the new state into the presentation.
   */
  @Override
  public void actionPerformed(AnActionEvent e) { setSelected(e, !isSelected(e)); }

  @Override
  public void update(AnActionEvent e) { Toggleable.setSelected(e.getPresentation(), isSelected(e)); }
}
