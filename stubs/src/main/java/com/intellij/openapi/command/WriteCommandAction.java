// Stand-in for the host's write command: a command that runs under the write lock.
package com.intellij.openapi.command;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThrowableRunnable;

public final class WriteCommandAction {
  private WriteCommandAction() {}

  /**
   * The files are ignored in this stub, unlike the host, which first asks to make them writable
   * and skips the action if they cannot be.
   */
  public static Builder writeCommandAction(Project project, PsiFile... files) { return new Builder(project); }

  public static void runWriteCommandAction(Project project, Runnable runnable) {
    runWriteCommandAction(project, null, null, runnable);
  }

  public static void runWriteCommandAction(Project project, String commandName, String groupId, Runnable runnable, PsiFile... files) {
    CommandProcessor.getInstance().executeCommand(project, () -> WriteAction.run(runnable::run), commandName, groupId);
  }

  public static final class Builder {
    private final Project project;
    private String name;
    private String groupId;

    private Builder(Project project) { this.project = project; }

    public Builder withName(String name) { this.name = name; return this; }
    public Builder withGroupId(String groupId) { this.groupId = groupId; return this; }

    public <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
      Throwable[] error = new Throwable[1];
      CommandProcessor.getInstance().executeCommand(project, () -> {
        try { WriteAction.run(action); } catch (Throwable t) { error[0] = t; }
      }, name, groupId);
      if (error[0] != null) {
        @SuppressWarnings("unchecked") E e = (E)error[0];
        throw e;
      }
    }
  }
}
