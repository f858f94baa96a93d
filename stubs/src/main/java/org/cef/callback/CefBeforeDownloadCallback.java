// Stand-in for the embedded browser's callback that starts a download to a chosen path.
package org.cef.callback;

public interface CefBeforeDownloadCallback {
  void Continue(String downloadPath, boolean showDialog);
}
