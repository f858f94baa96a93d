// Stand-in for the host's hook into typing in an editor: each step may let typing go on or stop it.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class TypedHandlerDelegate {
  public enum Result { STOP, CONTINUE, DEFAULT }

  public Result beforeCharTyped(char c, Project project, Editor editor, PsiFile file, FileType fileType) { return Result.CONTINUE; }
  public Result charTyped(char c, Project project, Editor editor, PsiFile file) { return Result.CONTINUE; }
  public Result checkAutoPopup(char charTyped, Project project, Editor editor, PsiFile file) { return Result.CONTINUE; }
  public boolean isImmediatePaintingEnabled(Editor editor, char c, DataContext context) { return true; }
}
