// Stand-in for the host's action creating a file from a file template chosen in a dialog; the stand-in host shows no dialog.
package com.intellij.ide.actions;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

public abstract class CreateFileFromTemplateAction extends AnAction {
  protected abstract void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder);

  protected abstract String getActionName(PsiDirectory directory, String newName, String templateName);

  /** The key under which the template last used is remembered, or null. */
  protected String getDefaultTemplateProperty() { return null; }

  protected PsiFile createFileFromTemplate(String name, FileTemplate template, PsiDirectory dir) {
    try {
      return FileTemplateUtil.createFromTemplate(template, name, null, dir).getContainingFile();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Asks the new file's name for the directory the view offers, then makes it from the dialog's first kind's template. */
  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    com.intellij.ide.IdeView view = e.getData(com.intellij.openapi.actionSystem.LangDataKeys.IDE_VIEW);
    PsiDirectory dir = view == null ? null : view.getOrChooseDirectory();
    if (project == null || dir == null) return;
    CreateFileFromTemplateDialog.Builder builder = new CreateFileFromTemplateDialog.Builder();
    buildDialog(project, dir, builder);
    if (builder.getKinds().isEmpty()) return;
    String name = com.intellij.openapi.ui.Messages.showInputDialog(project, "Name:", builder.getTitle(), null);
    if (name == null || name.isBlank()) return;
    // Always the first kind, and getDefaultTemplateProperty is never read, while the host's dialog
    // lets the user choose.
    String templateName = builder.getKinds().get(0).templateName();
    createFileFromTemplate(name, com.intellij.ide.fileTemplates.FileTemplateManager.getInstance(project).getInternalTemplate(templateName), dir);
  }
}
