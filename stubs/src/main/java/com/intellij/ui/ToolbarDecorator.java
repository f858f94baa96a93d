// Stand-in for the host's list decorator: the list in a scroll pane, with add and remove buttons in an actions panel.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class ToolbarDecorator {
  private final JList<?> list;
  private String addActionName = "Add";
  private Icon addIcon;
  private AnActionButtonRunnable addAction;
  private String removeActionName = "Remove";
  private AnActionButtonRunnable removeAction;
  private AnActionButtonUpdater removeActionUpdater;
  private JPanel actionsPanel;

  private ToolbarDecorator(JList<?> list) { this.list = list; }

  public static ToolbarDecorator createDecorator(JList<?> list) { return new ToolbarDecorator(list); }

  /** The stand-in has no move buttons. */
  public ToolbarDecorator disableUpDownActions() { return this; }

  public ToolbarDecorator setAddActionName(String name) { addActionName = name; return this; }
  public ToolbarDecorator setAddIcon(Icon icon) { addIcon = icon; return this; }
  public ToolbarDecorator setAddAction(AnActionButtonRunnable action) { addAction = action; return this; }
  public ToolbarDecorator setRemoveActionName(String name) { removeActionName = name; return this; }
  public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) { removeAction = action; return this; }
  public ToolbarDecorator setRemoveActionUpdater(AnActionButtonUpdater updater) { removeActionUpdater = updater; return this; }

  /** The buttons of the actions that are set; built by {@link #createPanel()}. */
  public JComponent getActionsPanel() { return actionsPanel; }

  /**
   * The returned panel holds only the list's scroll pane, so the caller must place
   * getActionsPanel() itself, unlike the platform, which puts the toolbar in the panel.
   */
  public JPanel createPanel() {
    actionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    if (addAction != null) actionsPanel.add(button(addActionName, addIcon, addAction, null));
    if (removeAction != null) actionsPanel.add(button(removeActionName, null, removeAction, removeActionUpdater));
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(list), BorderLayout.CENTER);
    return panel;
  }

  private JButton button(String name, Icon icon, AnActionButtonRunnable runnable, AnActionButtonUpdater updater) {
    JButton button = new JButton(icon == null ? name : null, icon);
    button.setToolTipText(name);
    AnActionButton actionButton = new AnActionButton(name, icon) {
      @Override
      public void actionPerformed(AnActionEvent e) { runnable.run(this); }
    };
    actionButton.setContextComponent(button);
    button.addActionListener(e -> runnable.run(actionButton));
    if (updater != null) {
      // The updater gets a null event, here and on each list selection change, where the platform
      // passes a real action event.
      button.setEnabled(updater.isEnabled(null));
      list.addListSelectionListener(e -> button.setEnabled(updater.isEnabled(null)));
    }
    return button;
  }
}
