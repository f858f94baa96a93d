package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import kotlinx.coroutines.launch
import org.cef.browser.CefBrowser
import org.cef.callback.CefJSDialogCallback
import org.cef.handler.CefJSDialogHandler
import org.cef.handler.CefJSDialogHandler.JSDialogType

/**
 * Shows the page's alert, confirm and prompt dialogs as IDE dialogs on the EDT; the answer goes
 * back through the callback later.
 */
class JupyterCefJSDialogHandler : CefJSDialogHandler {
  override fun onJSDialog(browser: CefBrowser?, originUrl: String?, dialogType: JSDialogType?, messageText: String?,
                          defaultPromptText: String?, callback: CefJSDialogCallback?): Boolean {
    // The arguments are captured because the dialog runs after this call returns.
    val closure = JupyterCefJSDialogHandlerOnJSDialogClosure(dialogType, messageText, defaultPromptText, callback)
    // The dialog runs later on the EDT, not on the CEF thread that calls here. The closure answers
    // through the callback once the user responds.
    JupyterCoroutine.Utils.edtScope.launch { closure(this) }
    // True: the dialog is handled here, and CEF waits for the callback.
    return true
  }
}
