/*
 * Lets plugins supply a list renderer for Sdk values through an extension point; the companion
 * queries registered providers in order and returns the first non-null renderer, else null.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.projectRoots.Sdk
import javax.swing.ListCellRenderer

interface PySdkListCellRendererProvider {

  fun getRenderer(sdk: Sdk?): ListCellRenderer<Any?>?

  companion object {
    val EP: ExtensionPointName<PySdkListCellRendererProvider> =
      ExtensionPointName.create("com.intellij.jupyter.core.pySdkListCellRendererProvider")

    fun getRenderer(sdk: Sdk?): ListCellRenderer<Any?>? = EP.extensionList.firstNotNullOfOrNull { it.getRenderer(sdk) }
  }
}
