// Stand-in for the embedded browser's callback that resumes or cancels a pending request.
package org.cef.callback;

public interface CefCallback {
  void Continue();
  void cancel();
}
