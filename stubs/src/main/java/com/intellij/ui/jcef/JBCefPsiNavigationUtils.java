// Stand-in for the host's navigation from a browser link to a code element; the stand-in host has no code model to navigate to.
package com.intellij.ui.jcef;

public final class JBCefPsiNavigationUtils {
  private JBCefPsiNavigationUtils() {}

  /**
   * Always false here; IntelliJ opens links that point to code elements.
   */
  public static boolean navigateTo(String url) { return false; }
}
