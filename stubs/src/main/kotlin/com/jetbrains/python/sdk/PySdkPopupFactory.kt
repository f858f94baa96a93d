// Stand-in for the host's Python interpreter picker popup of a module: there is no picker UI in the stand-in host.
package com.jetbrains.python.sdk

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.ui.popup.ListPopup

class PySdkPopupFactory(val module: Module) {
  fun createPopup(context: DataContext): ListPopup =
    throw UnsupportedOperationException("stand-in host: no interpreter picker for module ${module.name}")
}
