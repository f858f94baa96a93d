// Stand-in for the Python plug-in's auto-import hint: the same fix offered as a hint.
package com.jetbrains.python.codeInsight.imports;

import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;

public class AutoImportHintAction implements LocalQuickFix, PriorityAction {
  private final AutoImportQuickFix delegate;

  public AutoImportHintAction(AutoImportQuickFix delegate) { this.delegate = delegate; }

  public AutoImportQuickFix getDelegate() { return delegate; }

  @Override public String getFamilyName() { return delegate.getFamilyName(); }
  @Override public void applyFix(Project project, ProblemDescriptor descriptor) { delegate.applyFix(project, descriptor); }
  @Override public Priority getPriority() { return Priority.NORMAL; }
}
