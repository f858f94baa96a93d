// Stand-in for the embedded browser's callback that answers a script dialog.
package org.cef.callback;

public interface CefJSDialogCallback {
  void Continue(boolean success, String userInput);
}
