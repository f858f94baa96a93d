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

  private final javax.swing.JPanel component = new javax.swing.JPanel(new java.awt.BorderLayout());
  private volatile String html;

  /** The Swing component the page would show in; the stand-in shows an empty panel. */
  public javax.swing.JComponent getComponent() { return component; }

  /** Loads a page from [html]; the stand-in keeps the text and renders nothing. */
  public void loadHTML(String html) { this.html = html; }

  /** The page text last given to loadHTML, or null. */
  public String getLoadedHtml() { return html; }

  /** Creates the native browser at once instead of when first shown. */
  public void createImmediately() { throw new UnsupportedOperationException("stand-in host: no embedded browser"); }
}
