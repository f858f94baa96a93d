// Stand-in for a frame of the embedded browser's page.
package org.cef.browser;

public interface CefFrame {
  String getURL();
  void executeJavaScript(String code, String url, int line);
}
