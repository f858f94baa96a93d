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

  private volatile boolean listening;

  /** Starts taking the mouse events of editors; the stand-in host dispatches none, so this only marks the listener as started. */
  public void startListening() { listening = true; }

  public boolean isListening() { return listening; }

  @Override
  public void mouseClicked(EditorMouseEvent event) { }

  @Override
  public void mouseMoved(EditorMouseEvent event) { }
}
