/*
 * Modal dialog that shows the given kernel specs in a combo box and exposes the user's choice once
 * it closes. The combo box is bound to an AtomicProperty, so getSelectedKernel returns whichever
 * item is currently selected, starting with the first kernel.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.JList

class JupyterKernelChooser(project: Project, val kernels: List<JupyterKernelSpec>) : DialogWrapper(project) {
  /**
   * first() throws NoSuchElementException on an empty list, so the dialog needs at least one
   * kernel.
   */
  private val selectedKernelProperty = AtomicProperty(kernels.first())

  init {
    title = JupyterRemoteBundle.message("change.jupyter.kernel.dialog.choose.title")
    // Runs after the title is set; DialogWrapper.init builds the dialog content, which calls
    // createCenterPanel.
    init()
  }

  fun getSelectedKernel(): JupyterKernelSpec {
    return selectedKernelProperty.get()
  }

  override fun createCenterPanel(): JComponent? {
    return panel {
      row(JupyterRemoteBundle.message("change.jupyter.kernel.dialog.choose.label")) {
        comboBox(kernels, object : SimpleListCellRenderer<JupyterKernelSpec>() {
          override fun customize(list: JList<out JupyterKernelSpec>, value: JupyterKernelSpec?, index: Int, selected: Boolean, hasFocus: Boolean) {
            // Shows each spec's display name, or no text for a null item.
            text = value?.displayName
          }
        }).bindItem(selectedKernelProperty)
      }
    }
  }
}
