// Stand-in for the host's toolbar button that shows and performs an action. Icons are blank here, so it shows the action's
// text (else its id without "Jupyter", "Notebook" and "Action"), greyed when the action is disabled; a group that is a
// popup lists its actions in a menu.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class ActionButton extends JComponent {
  protected final AnAction myAction;
  protected final Presentation myPresentation;
  private final String place;

  public ActionButton(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    myAction = action;
    myPresentation = presentation == null ? new Presentation() : presentation;
    this.place = place;
    setMinimumSize(minimumSize);
    setToolTipText(label());
    addMouseListener(new MouseAdapter() {
      // Performs only on a release inside the button, while the platform's button also paints
      // pressed and hover states.
      @Override public void mouseReleased(MouseEvent e) { if (contains(e.getPoint())) click(e); }
    });
  }

  public AnAction getAction() { return myAction; }
  public Presentation getPresentation() { return myPresentation; }
  public String getPlace() { return place; }
  /**
   * Always false here, and paintComponent never draws an arrow, while the platform's is true for
   * some popup groups.
   */
  protected boolean shallPaintDownArrow() { return false; }

  private String label() {
    String text = myPresentation.getText();
    if (text != null && !text.isEmpty()) return text;
    String id = ActionManager.getInstance().getId(myAction);
    // Only one leading prefix is removed, so an id such as NotebookJupyterRunAction gives
    // JupyterRun.
    return (id != null ? id : myAction.getClass().getSimpleName()).replaceAll("^(Jupyter|Notebook)|Action$", "");
  }

  @Override public Dimension getPreferredSize() {
    FontMetrics metrics = getFontMetrics(getFont());
    return new Dimension(Math.max(getMinimumSize().width, metrics.stringWidth(label()) + 10), Math.max(getMinimumSize().height, metrics.getHeight() + 6));
  }

  @Override protected void paintComponent(Graphics g) {
    g.setColor(Color.LIGHT_GRAY);
    g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    g.setColor(myPresentation.isEnabled() ? Color.BLACK : Color.GRAY);
    g.setFont(getFont());
    FontMetrics metrics = g.getFontMetrics();
    g.drawString(label(), 5, (getHeight() + metrics.getAscent() - metrics.getDescent()) / 2);
  }

  private void click(InputEvent inputEvent) {
    ActionToolbarImpl toolbar = (ActionToolbarImpl)SwingUtilities.getAncestorOfClass(ActionToolbarImpl.class, this);
    DataContext context = toolbar != null ? toolbar.getDataContext() : DataManager.getInstance().getDataContext(this);
    if (myAction instanceof ActionGroup group && !group.isPerformGroup()) {
      JPopupMenu menu = new JPopupMenu();
      for (AnAction child : group.getChildren(AnActionEvent.createEvent(context, myPresentation.clone(), place, ActionUiKind.POPUP, inputEvent))) {
        if (child instanceof Separator) { menu.addSeparator(); continue; }
        String id = ActionManager.getInstance().getId(child);
        String text = child.getTemplatePresentation().getText();
        JMenuItem item = new JMenuItem(text != null && !text.isEmpty() ? text : id != null ? id : child.getClass().getSimpleName());
        item.addActionListener(e -> perform(child, context, inputEvent, toolbar));
        menu.add(item);
      }
      menu.show(this, 0, getHeight());
      return;
    }
    perform(myAction, context, inputEvent, toolbar);
  }

  private void perform(AnAction action, DataContext context, InputEvent inputEvent, ActionToolbarImpl toolbar) {
    AnActionEvent event = AnActionEvent.createEvent(context, action.getTemplatePresentation().clone(), place, ActionUiKind.TOOLBAR, inputEvent);
    action.update(event);
    if (event.getPresentation().isEnabled()) action.actionPerformed(event);
    if (toolbar != null) toolbar.updateActionsImmediately();
  }
}
