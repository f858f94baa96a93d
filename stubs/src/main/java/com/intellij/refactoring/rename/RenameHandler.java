// Stand-in for the host's rename handler extension: renames what the data context selects.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public interface RenameHandler {
  boolean isAvailableOnDataContext(DataContext dataContext);
  default boolean isRenaming(DataContext dataContext) { return isAvailableOnDataContext(dataContext); }
  void invoke(Project project, Editor editor, PsiFile file, DataContext dataContext);
  void invoke(Project project, PsiElement[] elements, DataContext dataContext);
}
