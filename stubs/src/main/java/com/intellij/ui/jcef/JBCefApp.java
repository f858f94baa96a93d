// Stand-in for the host's embedded browser support; the stand-in host ships no browser.
package com.intellij.ui.jcef;

public final class JBCefApp {
  private JBCefApp() {}

  public static boolean isSupported() { return false; }
}
