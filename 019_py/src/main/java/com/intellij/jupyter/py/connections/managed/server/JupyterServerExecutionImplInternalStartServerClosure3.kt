/*
 * Opens the Python SDK selection popup for the given module once a data context is resolved from
 * the currently focused component. The popup is shown inside the success callback, and the promise
 * returned by onSuccess is handed back to the caller.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.python.sdk.PySdkPopupFactory
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.concurrency.Promise
import java.awt.MouseInfo

/**
 * Shows the Python SDK selection popup at the current mouse cursor location.
 */
internal class JupyterServerExecutionImplInternalStartServerClosure3(
  private val module: Module,
) : suspend (CoroutineScope) -> Promise<DataContext> {
  override suspend fun invoke(scope: CoroutineScope): Promise<DataContext> {
    return DataManager.getInstance().dataContextFromFocusAsync
      .onSuccess { context ->
        val sdkPopupFactory: PySdkPopupFactory = PySdkPopupFactory(module)
        val popup: ListPopup = sdkPopupFactory.createPopup(context!!)

        // The pointer location is read when the popup is shown, not when invoke is called, and is
        // used as a screen point.
        popup.show(RelativePoint(MouseInfo.getPointerInfo().location))
      }
  }
}
