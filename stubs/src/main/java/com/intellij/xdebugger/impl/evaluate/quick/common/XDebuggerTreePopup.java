// Stand-in for the host's popup with a debugger value tree; the stand-in host shows no popups.
package com.intellij.xdebugger.impl.evaluate.quick.common;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.awt.Point;

public class XDebuggerTreePopup<D> {
  protected final DebuggerTreeCreator<D> myTreeCreator;
  protected final Editor myEditor;
  protected final Point myPoint;
  protected final Project myProject;
  protected final Runnable myHideRunnable;

  public XDebuggerTreePopup(DebuggerTreeCreator<D> creator, Editor editor, Point point, Project project, Runnable hideRunnable) {
    myTreeCreator = creator;
    myEditor = editor;
    myPoint = point;
    myProject = project;
    myHideRunnable = hideRunnable;
  }

  protected ActionGroup getToolbarActions() { return null; }

  protected boolean shouldBeVisible(AnAction action) { return true; }

  /**
   * This stub always throws, with the title in its message, while the library shows the tree in a
   * popup.
   */
  public void show(D selectedItem) {
    throw new UnsupportedOperationException("stand-in host: no popups: " + myTreeCreator.getTitle(selectedItem));
  }
}
