/*
 * Lists the script-loader message codes, each entry holding its wire string in code.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models

enum class ScriptLoaderMessageType(val code: String) {
  IPyWidgets_AttemptToDownloadFailedWidgetsAgain("IPyWidgets_AttemptToDownloadFailedWidgetsAgain"),
  IPyWidgets_IsOnline("IPyWidgets_IsOnline"),

  IPyWidgets_onKernelChanged("IPyWidgets_onKernelChanged"),

  /**
   * Here and on the next line the wire string differs from the entry name, as in
   * IPyWidgets_WidgetScriptSource_Response, so matching must use code, not name.
   */
  IPyWidgets_WidgetScriptSourceResponse("IPyWidgets_WidgetScriptSource_Response"),
  IPyWidgets_BaseUrlResponse("IPyWidgets_BaseUrl_Response"),
  IPyWidgets_kernelOptions("IPyWidgets_kernelOptions"),

  IPyWidgets_WidgetScriptSourceRequest("IPyWidgets_WidgetScriptSourceRequest"),
  IPyWidgets_Ready("IPyWidgets_Ready"),

  ConvertUriForUseInWebViewResponse("ConvertUriForUseInWebViewResponse"),
  ConvertUriForUseInWebViewRequest("ConvertUriForUseInWebViewRequest")
}
