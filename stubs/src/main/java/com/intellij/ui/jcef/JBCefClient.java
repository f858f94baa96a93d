// Stand-in for the host's embedded browser client: the handlers attached per browser.
package com.intellij.ui.jcef;

import java.util.ArrayList;
import java.util.List;
import org.cef.browser.CefBrowser;

/**
 * Only records handler and browser pairs; nothing here ever calls them, where the platform client
 * dispatches browser events to them.
 */
public class JBCefClient {
  private final List<Object[]> handlers = new ArrayList<>();

  private void add(Object handler, CefBrowser browser) { handlers.add(new Object[]{handler, browser}); }
  private void remove(Object handler, CefBrowser browser) { handlers.removeIf(h -> h[0] == handler && h[1] == browser); }

  public void addLoadHandler(org.cef.handler.CefLoadHandler handler, CefBrowser browser) { add(handler, browser); }
  public void addRequestHandler(Object handler, CefBrowser browser) { add(handler, browser); }
  public void addDisplayHandler(org.cef.handler.CefDisplayHandler handler, CefBrowser browser) { add(handler, browser); }
  public void addDownloadHandler(org.cef.handler.CefDownloadHandler handler, CefBrowser browser) { add(handler, browser); }
  public void addJSDialogHandler(Object handler, CefBrowser browser) { add(handler, browser); }
  public void removeRequestHandler(Object handler, CefBrowser browser) { remove(handler, browser); }
  public void removeDisplayHandler(org.cef.handler.CefDisplayHandler handler, CefBrowser browser) { remove(handler, browser); }
  public void removeDownloadHandle(org.cef.handler.CefDownloadHandler handler, CefBrowser browser) { remove(handler, browser); }
  public void removeJSDialogHandler(Object handler, CefBrowser browser) { remove(handler, browser); }
}
