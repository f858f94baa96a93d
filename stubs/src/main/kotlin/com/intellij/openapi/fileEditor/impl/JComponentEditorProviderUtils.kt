// Stand-in for the host's helper that opens a Swing component as an editor tab; the stand-in host has no tabs.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import javax.swing.JComponent

object JComponentEditorProviderUtils {
  @JvmStatic
  fun openEditor(project: Project, title: String, component: JComponent): Array<FileEditor> =
    throw UnsupportedOperationException("stand-in host: no editor tab for '$title'")
}
