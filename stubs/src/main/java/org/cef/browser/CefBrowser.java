// Stand-in for the embedded browser: a page it loads and scripts it runs; no browser renders here.
package org.cef.browser;

public interface CefBrowser {
  String getURL();
  void loadURL(String url);
  void executeJavaScript(String code, String url, int line);
  CefFrame getMainFrame();
  void sendMouseWheelEvent(java.awt.event.MouseWheelEvent e);
  void sendMouseEvent(java.awt.event.MouseEvent e);
  void sendKeyEvent(java.awt.event.KeyEvent e);
  void wasResized(int width, int height);
  void notifyScreenInfoChanged();
  void getSource(org.cef.callback.CefStringVisitor visitor);
}
