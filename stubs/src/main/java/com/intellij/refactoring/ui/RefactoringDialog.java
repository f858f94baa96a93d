// Stand-in for the host's refactoring dialog: a dialog whose OK button runs the refactoring when its input is valid.
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

public abstract class RefactoringDialog extends DialogWrapper {
  protected RefactoringDialog(Project project, boolean canBeParent) { super(project, canBeParent); }

  protected abstract void doAction();

  protected boolean areButtonsValid() { return true; }
  protected void validateButtons() { getOKAction().setEnabled(areButtonsValid()); }
  protected boolean hasHelpAction() { return true; }

  @Override
  protected void doOKAction() {
    if (areButtonsValid()) doAction();
  }
}
