// Stand-in for the host's embedded browser component; the stand-in host ships no browser, so none is ever created.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import org.cef.browser.CefBrowser;

public abstract class JBCefBrowserBase implements Disposable {
  public abstract CefBrowser getCefBrowser();
  public abstract JBCefClient getJBCefClient();
  @Override public void dispose() {}

  private boolean openLinksInExternalBrowser;
  public void setOpenLinksInExternalBrowser(boolean openLinksInExternalBrowser) { this.openLinksInExternalBrowser = openLinksInExternalBrowser; }

  /** Creates the native browser at once instead of when first shown. */
  public void createImmediately() { throw new UnsupportedOperationException("stand-in host: no embedded browser"); }
}
