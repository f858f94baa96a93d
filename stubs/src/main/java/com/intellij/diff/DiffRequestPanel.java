// Stand-in for the host's panel that shows one diff request: it picks the tool, makes its viewer and
// computes the differences.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.tools.simple.DiffViewerBase;
import com.intellij.openapi.project.Project;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DiffRequestPanel {
  private final Project project;
  private final JPanel component = new JPanel();
  private FrameDiffTool.DiffViewer viewer;

  public DiffRequestPanel(Project project) { this.project = project; }

  public JComponent getComponent() { return component; }

  /** The viewer of the request shown, or null when no tool can show it. */
  public FrameDiffTool.DiffViewer getActiveViewer() { return viewer; }

  public void setRequest(DiffRequest request) {
    viewer = null;
    component.removeAll();
    if (request == null) return;
    DiffContext context = new DiffContext() {
      @Override public Project getProject() { return project; }
    };
    FrameDiffTool tool = DiffManager.getInstance().chooseTool(context, request);
    if (tool == null) return;
    viewer = tool.createComponent(context, request);
    if (viewer instanceof DiffViewerBase base) {
      component.add(base.getPanel());
      // Computes at once on this thread; the host's viewers compare in the background and apply
      // the result later.
      base.rediff();
    }
  }
}
