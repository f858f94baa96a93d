// Stand-in for the host's background highlighter; the stand-in host highlights nothing, so a restart has nothing to redo.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class DaemonCodeAnalyzer {
  public static DaemonCodeAnalyzer getInstance(Project project) { return project.getService(DaemonCodeAnalyzer.class); }

  public void restart(PsiFile file) {}

  public void restart() {}
}
