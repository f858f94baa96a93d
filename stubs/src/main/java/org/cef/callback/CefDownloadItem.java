// Stand-in for the embedded browser's download state.
package org.cef.callback;

public interface CefDownloadItem {
  boolean isComplete();
  String getFullPath();
  long getTotalBytes();
  long getReceivedBytes();
}
