// Stand-in for the Python plug-in's UI service: opens an editor on the file of an element.
package com.jetbrains.python;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class PythonUiService {
  public static PythonUiService getInstance() {
    return ApplicationManager.getApplication().getService(PythonUiService.class);
  }

  public Editor openTextEditor(Project project, PsiElement element) {
    // Always throws here, where the plug-in's service opens the element's file in an editor.
    throw new UnsupportedOperationException("stand-in host: no text editors are opened");
  }
}
