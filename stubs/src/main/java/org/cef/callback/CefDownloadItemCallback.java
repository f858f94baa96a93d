// Stand-in for the embedded browser's callback that controls a running download.
package org.cef.callback;

public interface CefDownloadItemCallback {
  void cancel();
}
