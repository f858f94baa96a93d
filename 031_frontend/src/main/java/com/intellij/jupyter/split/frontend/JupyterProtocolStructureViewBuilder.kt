/*
 * Builds a structure view for a fixed editor and ties the disposal of its model to the view.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.ide.structureView.StructureView
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.SlowOperations
import com.jetbrains.rdclient.fileStructure.ProtocolStructureViewBuilder

internal class JupyterProtocolStructureViewBuilder(val editor: Editor) : ProtocolStructureViewBuilder() {
  override fun createStructureView(fileEditor: FileEditor?, project: Project): StructureView {
    // Slow operations are allowed only inside this `use` block, which closes the section once the
    // model exists.
    val structureViewModel = SlowOperations.knownIssue("IJPL-162970").use {
      createStructureViewModel(editor)
    }
    val view = createStructureView(fileEditor, project, structureViewModel)
    // The model is disposed together with the view, so it does not outlive it.
    Disposer.register(view, structureViewModel)
    return view
  }
}
