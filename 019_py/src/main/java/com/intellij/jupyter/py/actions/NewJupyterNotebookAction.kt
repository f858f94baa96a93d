/*
 * Adds a "new file" action in the Python category that creates a Jupyter notebook from the
 * template named Jupyter Notebook. When a file is created, the template is filled with kernel spec
 * values worked out for the target directory, so the new notebook names a kernel. Updates go
 * through the shared Jupyter presentation modifier after the base class's own checks.
 */
package com.intellij.jupyter.py.actions

import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.ide.actions.NewFileActionWithCategory
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.actions.createFileFromTemplateWithProperties
import com.intellij.jupyter.core.jupyter.editor.actions.JupyterActionPresentationModifier
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile

class NewJupyterNotebookAction : CreateFileFromTemplateAction(), DumbAware, NewFileActionWithCategory {

  override fun getCategory(): String {
    return "Python"
  }

  override fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder) {
    builder
      .setTitle(JupyterBundle.message("Jupyter.action.create.notebook.dialog.title"))
      .addKind(JupyterBundle.message("Jupyter.action.create.notebook.dialog.kind"), JupyterFileType.icon, "Jupyter Notebook")
  }

  override fun getActionName(directory: PsiDirectory, newName: String, templateName: String): String {
    return JupyterBundle.message("Jupyter.action.create.notebook.name", templateName)
  }

  override fun createFileFromTemplate(name: String, template: FileTemplate, dir: PsiDirectory): PsiFile? {
    // The values are computed for each created file, so the kernel choice follows the directory's
    // current connection config.
    val props = createTemplateValues(dir)
    return createFileFromTemplateWithProperties(name, template, dir, defaultTemplateProperty, props, LOG)
  }

  override fun update(e: AnActionEvent) {
    // The base update runs first, so the modifier adjusts a presentation that already reflects the
    // standard enablement checks.
    super.update(e)
    JupyterActionPresentationModifier.modifyPresentationIfRequired(this, e)
  }

  companion object {
    private val LOG = logger<NewJupyterNotebookAction>()
    private const val VAR_KERNEL_SPEC_DISPLAY_NAME: String = "KERNEL_SPEC_DISPLAY_NAME"
    private const val VAR_KERNEL_SPEC_LANGUAGE: String = "KERNEL_SPEC_LANGUAGE"
    private const val VAR_KERNEL_SPEC_NAME: String = "KERNEL_SPEC_NAME"

    /**
     * A null directory, or one without a virtual file, falls back to the Python 3 spec.
     */
    fun createTemplateValues(dir: PsiDirectory?): Map<String, String> {
      val kernelSpec: JupyterKernelSpec = dir
                                            ?.virtualFile
                                            ?.let { getMostSuitableKernelSpec(it, dir.project) }
                                          ?: getPython3KernelSpec()

      // The keys are the template variable names. With the Python 3 fallback, for example, this
      // gives display name "Python 3", language "python" and name "python3".
      return mapOf(
        VAR_KERNEL_SPEC_DISPLAY_NAME to kernelSpec.displayName,
        VAR_KERNEL_SPEC_LANGUAGE to kernelSpec.language,
        VAR_KERNEL_SPEC_NAME to kernelSpec.name
      )
    }
  }
}
