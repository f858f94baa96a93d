/*
 * Creates a new notebook file through the platform's create-from-template dialog, filling template
 * variables with a kernel spec's display name, language and name. The dialog builder is first
 * seeded with any predefined text, then given a title and a single notebook kind. When the user
 * confirms, createFileFromTemplate builds the variable map and passes it, with the template and
 * directory, to a shared creation helper. The kernel spec comes from getMostSuitableKernelSpec
 * when the directory resolves to a backed notebook file, and from getPython3KernelSpec whenever
 * that lookup yields null.
 */
package com.intellij.jupyter.py.actions

import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.ide.actions.NewFileActionWithCategory
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.actions.createFileFromTemplateWithProperties
import com.intellij.jupyter.core.jupyter.editor.actions.JupyterActionPresentationModifier
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile

internal class NewJupyterNotebookAction : CreateFileFromTemplateAction(), DumbAware, NewFileActionWithCategory {
  override fun getCategory(): String = "Python"

  override fun createDialogBuilder(project: Project, dataContext: DataContext): CreateFileFromTemplateDialog.Builder {
    val builder = super.createDialogBuilder(project, dataContext)
    // When the data context carries predefined text, it becomes the dialog's initial file name;
    // otherwise the builder keeps the default the superclass set.
    PlatformDataKeys.PREDEFINED_TEXT.getData(dataContext)?.let { predefinedText -> builder.setDefaultText(predefinedText) }

    return builder
  }

  override fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder) {
    builder
      .setTitle(JupyterBundle.message("Jupyter.action.create.notebook.dialog.title"))
      .addKind(JupyterBundle.message("Jupyter.action.create.notebook.dialog.kind"), JupyterFileType.icon, "Jupyter Notebook")
  }

  override fun getActionName(directory: PsiDirectory, newName: String, templateName: String): String {
    // Only templateName shapes the action name; the directory and the new file name are ignored.
    return JupyterBundle.message("Jupyter.action.create.notebook.name", templateName)
  }

  override fun createFileFromTemplate(name: String, template: FileTemplate, dir: PsiDirectory): PsiFile? {
    // The values are computed anew for each creation, so every file gets the kernel spec found for
    // its directory at that moment.
    val templateValues = createTemplateValues(dir)
    return createFileFromTemplateWithProperties(name, template, dir, defaultTemplateProperty, templateValues, LOG)
  }

  override fun update(e: AnActionEvent) {
    // The superclass sets the enabled and visible state first, so the modifier can adjust that
    // result instead of being overwritten by it.
    super.update(e)
    JupyterActionPresentationModifier.modifyPresentationIfRequired(this, e)
  }

  companion object {
    private val LOG = Logger.getInstance(NewJupyterNotebookAction::class.java)

    private const val VAR_KERNEL_SPEC_DISPLAY_NAME = "KERNEL_SPEC_DISPLAY_NAME"
    private const val VAR_KERNEL_SPEC_LANGUAGE = "KERNEL_SPEC_LANGUAGE"
    private const val VAR_KERNEL_SPEC_NAME = "KERNEL_SPEC_NAME"

    /**
     * The map always has exactly three keys. For example, a null dir makes getKernelSpec return
     * null, so all three values come from the Python 3 fallback spec.
     */
    fun createTemplateValues(dir: PsiDirectory?): Map<String, String> {
      val kernelSpec = getKernelSpec(dir) ?: getPython3KernelSpec()

      return mapOf(
        VAR_KERNEL_SPEC_DISPLAY_NAME to kernelSpec.displayName,
        VAR_KERNEL_SPEC_LANGUAGE to kernelSpec.language,
        VAR_KERNEL_SPEC_NAME to kernelSpec.name
      )
    }

    private fun getKernelSpec(dir: PsiDirectory?): JupyterKernelSpec? {
      // The elvis returns null whenever the chain yields null: a null dir, a null virtual file, or
      // a null from takeIfBacked.
      val file = dir?.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: return null
      val project = dir.project

      return getMostSuitableKernelSpec(file, project)
    }
  }
}
