// Stand-in for the host's extended PSI manager of a project.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiManager;

public class PsiManagerEx extends PsiManager {
  public PsiManagerEx(Project project) { super(project); }

  public static PsiManagerEx getInstance(Project project) { return project.getService(PsiManagerEx.class); }
}
