// Stand-in for the host's action: a presentation and the update/perform pair the action system calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import java.util.function.Supplier;

/**
 * isDumbAware is always false here, where the host answers true for any action that implements
 * DumbAware.
 */
public abstract class AnAction {
  private final Presentation templatePresentation = new Presentation();

  public AnAction() {}
  public AnAction(Icon icon) { templatePresentation.setIcon(icon); }
  public AnAction(String text) { templatePresentation.setText(text); }
  /**
   * Reads the text once, where the host keeps the supplier and reads it again.
   */
  public AnAction(@org.jetbrains.annotations.NotNull Supplier<String> text) { this(text.get()); }
  public AnAction(String text, String description, Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }
  public AnAction(@org.jetbrains.annotations.NotNull Supplier<String> text, @org.jetbrains.annotations.NotNull Supplier<String> description, Icon icon) { this(text.get(), description.get(), icon); }

  public void update(AnActionEvent e) {}
  public abstract void actionPerformed(AnActionEvent e);
  public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }
  public final Presentation getTemplatePresentation() { return templatePresentation; }
  public final String getTemplateText() { return templatePresentation.getText(); }
  public boolean isDumbAware() { return false; }

  private ShortcutSet shortcutSet = new CustomShortcutSet();

  /** Keeps the shortcuts the action answers to in the component; the stand-in host dispatches no keys. */
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, javax.swing.JComponent component) { this.shortcutSet = shortcutSet; }
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, javax.swing.JComponent component, com.intellij.openapi.Disposable parentDisposable) { this.shortcutSet = shortcutSet; }
  public final ShortcutSet getShortcutSet() { return shortcutSet; }
}
