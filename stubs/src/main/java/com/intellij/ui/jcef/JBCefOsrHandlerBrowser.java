// Stand-in for the host's off-screen embedded browser; the stand-in host ships no browser engine, so the browser made
// here keeps the page it is given and the scripts it is asked to run, and renders nothing.
package com.intellij.ui.jcef;

import java.util.ArrayList;
import java.util.List;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRenderHandler;

public abstract class JBCefOsrHandlerBrowser extends JBCefBrowserBase {
  /**
   * This stub ignores the render handler and wheel flag; the IntelliJ browser paints through that
   * handler.
   */
  public static JBCefOsrHandlerBrowser create(String url, CefRenderHandler renderHandler, boolean isMouseWheelEventEnabled) {
    return new JBCefOsrHandlerBrowser() {
      private final JBCefClient client = new JBCefClient();
      private final CefBrowser browser = new PlainCefBrowser(url);
      @Override public CefBrowser getCefBrowser() { return browser; }
      @Override public JBCefClient getJBCefClient() { return client; }
      @Override public void createImmediately() { }
    };
  }

  /** A browser with no engine: its page address and the scripts run on it are kept; nothing is shown. */
  private static final class PlainCefBrowser implements CefBrowser, CefFrame {
    private String url;
    private final List<String> scripts = new ArrayList<>();

    PlainCefBrowser(String url) { this.url = url; }

    @Override public String getURL() { return url; }
    @Override public void loadURL(String url) { this.url = url; }
    @Override public void executeJavaScript(String code, String url, int line) { scripts.add(code); }
    @Override public CefFrame getMainFrame() { return this; }
    @Override public void sendMouseWheelEvent(java.awt.event.MouseWheelEvent e) { }
    @Override public void sendMouseEvent(java.awt.event.MouseEvent e) { }
    @Override public void sendKeyEvent(java.awt.event.KeyEvent e) { }
    @Override public void wasResized(int width, int height) { }
    @Override public void notifyScreenInfoChanged() { }
    @Override public void getSource(org.cef.callback.CefStringVisitor visitor) { visitor.visit(""); }
  }
}
