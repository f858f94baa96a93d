/*
 * Names the messages that pass between the widget script loader and its web view, each tied to the
 * text code carried on the wire.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models

enum class ScriptLoaderMessageType(val code: String) {
  IPyWidgets_AttemptToDownloadFailedWidgetsAgain("IPyWidgets_AttemptToDownloadFailedWidgetsAgain"),
  IPyWidgets_IsOnline("IPyWidgets_IsOnline"),
  IPyWidgets_onKernelChanged("IPyWidgets_onKernelChanged"),
  /**
   * The two response entries use underscored codes that differ from their constant names, so
   * matching must go by code, not name.
   */
  IPyWidgets_WidgetScriptSourceResponse("IPyWidgets_WidgetScriptSource_Response"),
  IPyWidgets_BaseUrlResponse("IPyWidgets_BaseUrl_Response"),
  IPyWidgets_kernelOptions("IPyWidgets_kernelOptions"),
  IPyWidgets_WidgetScriptSourceRequest("IPyWidgets_WidgetScriptSourceRequest"),
  IPyWidgets_Ready("IPyWidgets_Ready"),
  ConvertUriForUseInWebViewResponse("ConvertUriForUseInWebViewResponse"),
  ConvertUriForUseInWebViewRequest("ConvertUriForUseInWebViewRequest"),
}
