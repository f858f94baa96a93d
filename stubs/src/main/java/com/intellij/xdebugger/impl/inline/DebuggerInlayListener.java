// Stand-in for the host's listener of mouse events on the debugger's inline value inlays.
package com.intellij.xdebugger.impl.inline;

import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.project.Project;

public class DebuggerInlayListener implements EditorMouseListener, EditorMouseMotionListener {
  private final Project project;

  public DebuggerInlayListener(Project project) { this.project = project; }

  public Project getProject() { return project; }

  @Override
  public void mouseClicked(EditorMouseEvent event) { }

  @Override
  public void mouseMoved(EditorMouseEvent event) { }
}
