// Stand-in for the host's off-screen embedded browser; the stand-in host ships no browser.
package com.intellij.ui.jcef;

import org.cef.handler.CefRenderHandler;

public abstract class JBCefOsrHandlerBrowser extends JBCefBrowserBase {
  public static JBCefOsrHandlerBrowser create(String url, CefRenderHandler renderHandler, boolean isMouseWheelEventEnabled) {
    throw new UnsupportedOperationException("stand-in host: no embedded browser");
  }
}
