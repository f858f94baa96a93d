// Stand-in for the host Python plug-in's list renderer of SDKs: the SDK's name, or the given text for no SDK.
package com.jetbrains.python.sdk

import com.intellij.openapi.projectRoots.Sdk
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

class PySdkListCellRenderer(private val nullSdkName: String?) : DefaultListCellRenderer() {
  override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component =
    super.getListCellRendererComponent(list, (value as? Sdk)?.name ?: nullSdkName, index, isSelected, cellHasFocus)
}
