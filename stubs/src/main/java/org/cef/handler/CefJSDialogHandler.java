// Stand-in for the embedded browser's handler of script dialogs.
package org.cef.handler;

public interface CefJSDialogHandler {
  enum JSDialogType { JSDIALOGTYPE_ALERT, JSDIALOGTYPE_CONFIRM, JSDIALOGTYPE_PROMPT }

  default boolean onJSDialog(org.cef.browser.CefBrowser browser, String originUrl, JSDialogType dialogType, String messageText,
                             String defaultPromptText, org.cef.callback.CefJSDialogCallback callback) { return false; }
}
