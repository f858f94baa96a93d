// Stand-in for the embedded browser's request.
package org.cef.network;

public interface CefRequest {
  String getURL();
  String getMethod();
}
