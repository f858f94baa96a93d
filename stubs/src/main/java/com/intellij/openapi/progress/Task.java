// Stand-in for the host's task: work run with a progress indicator, then told how it ended.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
  protected final Project myProject;
  protected String myTitle;
  private final boolean canBeCancelled;

  protected Task(Project project, String title, boolean canBeCancelled) {
    myProject = project;
    myTitle = title;
    this.canBeCancelled = canBeCancelled;
  }

  public abstract void run(ProgressIndicator indicator);

  public void onSuccess() {}
  public void onCancel() {}
  public void onThrowable(Throwable error) {}
  public void onFinished() {}

  public Project getProject() { return myProject; }
  public String getTitle() { return myTitle; }
  public boolean isCancellable() { return canBeCancelled; }

  /** Work the user waits for. */
  public abstract static class Modal extends Task {
    public Modal(Project project, String title, boolean canBeCancelled) { super(project, title, canBeCancelled); }
  }

  /** Work that runs while the user goes on. */
  public abstract static class Backgroundable extends Task {
    public Backgroundable(Project project, String title, boolean canBeCancelled) { super(project, title, canBeCancelled); }
    public Backgroundable(Project project, String title) { this(project, title, true); }
  }
}
