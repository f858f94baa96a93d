// Stand-in for the host's listener that is asked before a run content is closed (here: when close is requested by code, and
// when its project closes).
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.VetoableProjectManagerListener;
import com.intellij.ui.content.Content;

public abstract class BaseContentCloseListener implements VetoableProjectManagerListener {
  private final Content content;
  private final Project project;

  protected BaseContentCloseListener(Content content, Project project) {
    this.content = content;
    this.project = project;
    ProjectManager.getInstance().addProjectManagerListener(project, this);
  }

  public Content getContent() { return content; }

  public Project getProject() { return project; }

  protected abstract void disposeContent(Content content);

  protected abstract boolean closeQuery(Content content, boolean projectClosing);

  /** Asks the content whether it may close; if so, disposes it. */
  public boolean requestClose(boolean projectClosing) {
    if (!closeQuery(content, projectClosing)) return false;
    disposeContent(content);
    return true;
  }

  @Override
  public boolean canClose(Project project) { return requestClose(true); }

  /** No user to ask here: the process is stopped and waited for. */
  protected static boolean askUserAndWait(ProcessHandler processHandler, String sessionName, WaitForProcessTask task) {
    // Stops without asking; IntelliJ asks the user to terminate first.
    processHandler.destroyProcess();
    task.run();
    return true;
  }

  protected abstract static class WaitForProcessTask {
    private final ProcessHandler processHandler;
    private final String sessionName;
    private final boolean projectClosing;
    private final Project project;

    protected WaitForProcessTask(ProcessHandler processHandler, String sessionName, boolean projectClosing, Project project) {
      this.processHandler = processHandler;
      this.sessionName = sessionName;
      this.projectClosing = projectClosing;
      this.project = project;
    }

    public void run() { processHandler.waitFor(); }

    public void onCancel() {}
  }
}
