// Stand-in for the host's on/off action that is available while indexes are built.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.ToggleAction;

import javax.swing.Icon;
import java.util.function.Supplier;

public abstract class DumbAwareToggleAction extends ToggleAction implements DumbAware {
  protected DumbAwareToggleAction() {}
  protected DumbAwareToggleAction(String text) { super(text); }
  protected DumbAwareToggleAction(Supplier<String> text) { super(text); }
  protected DumbAwareToggleAction(String text, String description, Icon icon) { super(text, description, icon); }
}
