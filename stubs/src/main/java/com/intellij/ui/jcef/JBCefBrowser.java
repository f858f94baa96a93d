// Stand-in for the host's embedded browser; the stand-in host ships no browser (JBCefApp.isSupported() is false).
package com.intellij.ui.jcef;

public abstract class JBCefBrowser extends JBCefBrowserBase {
  public static Builder createBuilder() { return new Builder(); }

  public static final class Builder {
    public Builder setOffScreenRendering(boolean value) { return this; }
    public Builder setMouseWheelEventEnable(boolean value) { return this; }
    public JBCefBrowser build() { throw new UnsupportedOperationException("stand-in host: no embedded browser"); }
  }
}
