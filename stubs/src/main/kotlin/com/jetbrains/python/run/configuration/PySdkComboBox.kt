// Stand-in for the host Python plug-in's SDK combo box of run configurations: lists the Python SDKs of the SDK table and of a module.
package com.jetbrains.python.run.configuration

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.ComboBox
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.pythonSdk

class PySdkComboBox(private val allowEmptySdk: Boolean, private val projectSdkProvider: () -> Sdk?) : ComboBox<Sdk?>() {
  private var module: Module? = null

  /** Fills the list: no SDK (if allowed), the module's or project's SDK, then the table's Python SDKs. */
  fun initList() {
    val selected = selectedItem
    removeAllItems()
    if (allowEmptySdk) addItem(null)
    val sdks = listOfNotNull(module?.pythonSdk ?: projectSdkProvider()) +
               ProjectJdkTable.getInstance().getAllJdks().filter { it.sdkType is PythonSdkType }
    sdks.distinct().forEach { addItem(it) }
    selectedItem = selected
  }

  fun setModule(module: Module?) {
    this.module = module
    initList()
  }
}
