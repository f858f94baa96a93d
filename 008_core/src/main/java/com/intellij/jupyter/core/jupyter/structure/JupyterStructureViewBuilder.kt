/*
 * Builds the notebook structure view for a JupyterFile, with the root node hidden.
 * createStructureViewModel stores the model on the editor under JUPYTER_STRUCTURE_MODEL_KEY so
 * other code can find it. createStructureView then wraps the model in the component and gives the
 * model a selection manager bound to that component.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureView
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

class JupyterStructureViewBuilder(private val psiFile: JupyterFile) : TreeBasedStructureViewBuilder() {

  override fun createStructureViewModel(editor: Editor?): JupyterStructureViewModel {
    val model = JupyterStructureViewModel(psiFile, editor)
    // With a null editor the model is still built but not stored anywhere.
    editor?.putUserData(JupyterStructureViewModel.JUPYTER_STRUCTURE_MODEL_KEY, model)
    return model
  }

  override fun createStructureView(
    fileEditor: FileEditor?,
    project: Project,
    model: StructureViewModel,
  ): StructureView {
    // The cast requires that the model came from createStructureViewModel above; any other model
    // type throws here.
    val structureView = JupyterStructureViewComponent(fileEditor, model as JupyterStructureViewModel, project)
    model.selectionManager = JupyterStructureViewSelectionManager(project, structureView)
    return structureView
  }

  override fun isRootNodeShown(): Boolean {
    return false
  }
}
