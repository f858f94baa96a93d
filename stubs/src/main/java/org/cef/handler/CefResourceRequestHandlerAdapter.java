// Stand-in for the embedded browser's resource request handler base: no handler unless overridden.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.network.CefRequest;

public abstract class CefResourceRequestHandlerAdapter implements CefResourceRequestHandler {
  @Override
  public CefResourceHandler getResourceHandler(CefBrowser browser, CefFrame frame, CefRequest request) { return null; }
}
