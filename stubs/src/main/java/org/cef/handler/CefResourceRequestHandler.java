// Stand-in for the embedded browser's handler of one resource request.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.network.CefRequest;

public interface CefResourceRequestHandler {
  CefResourceHandler getResourceHandler(CefBrowser browser, CefFrame frame, CefRequest request);
}
