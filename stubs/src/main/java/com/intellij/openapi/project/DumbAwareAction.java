// Stand-in for the host's action that stays available while indexes are built.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.Icon;
import java.util.function.Supplier;

/**
 * Unlike the host's class, which implements DumbAware, this stub does not, so an instanceof
 * DumbAware check fails on its actions; only isDumbAware reports true.
 */
public abstract class DumbAwareAction extends AnAction {
  protected DumbAwareAction() {}
  protected DumbAwareAction(Icon icon) { super(icon); }
  protected DumbAwareAction(String text) { super(text); }
  protected DumbAwareAction(Supplier<String> text) { super(text); }
  protected DumbAwareAction(String text, String description, Icon icon) { super(text, description, icon); }
  protected DumbAwareAction(Supplier<String> text, Supplier<String> description, Icon icon) { super(text, description, icon); }

  @Override public boolean isDumbAware() { return true; }

  public static DumbAwareAction create(String text, java.util.function.Consumer<? super com.intellij.openapi.actionSystem.AnActionEvent> actionPerformed) {
    return new DumbAwareAction(text) {
      @Override
      public void actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent e) { actionPerformed.accept(e); }
    };
  }

  public static DumbAwareAction create(String text, Icon icon, java.util.function.Consumer<? super com.intellij.openapi.actionSystem.AnActionEvent> actionPerformed) {
    return new DumbAwareAction(text, null, icon) {
      @Override
      public void actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent e) { actionPerformed.accept(e); }
    };
  }

  /** A dumb-aware action made from an icon and what performing it does. */
  public static class SimpleDumbAwareAction extends DumbAwareAction {
    private final java.util.function.Consumer<? super com.intellij.openapi.actionSystem.AnActionEvent> actionPerformed;

    private SimpleDumbAwareAction(Icon icon, java.util.function.Consumer<? super com.intellij.openapi.actionSystem.AnActionEvent> actionPerformed) {
      super(icon);
      this.actionPerformed = actionPerformed;
    }

    public static SimpleDumbAwareAction create(Icon icon, java.util.function.Consumer<? super com.intellij.openapi.actionSystem.AnActionEvent> actionPerformed) {
      return new SimpleDumbAwareAction(icon, actionPerformed);
    }

    @Override public void actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent e) { actionPerformed.accept(e); }
  }
}
