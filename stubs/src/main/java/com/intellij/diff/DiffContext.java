// Stand-in for the host's diff context: where a diff request is shown (its project).
package com.intellij.diff;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

public abstract class DiffContext extends UserDataHolderBase {
  public abstract Project getProject();
}
