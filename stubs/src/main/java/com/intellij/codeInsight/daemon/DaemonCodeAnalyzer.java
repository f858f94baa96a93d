// Stand-in for the host's background highlighter; the stand-in host highlights nothing, so a restart has nothing to redo.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class DaemonCodeAnalyzer {
  public static DaemonCodeAnalyzer getInstance(Project project) { return project.getService(DaemonCodeAnalyzer.class); }

  public void restart(PsiFile file) {}

  public void restart() {}

  private final java.util.Set<PsiFile> highlightingDisabled = java.util.concurrent.ConcurrentHashMap.newKeySet();

  public void setHighlightingEnabled(PsiFile file, boolean value) { if (value) highlightingDisabled.remove(file); else highlightingDisabled.add(file); }
}
