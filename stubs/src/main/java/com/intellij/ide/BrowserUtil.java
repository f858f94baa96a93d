// Stand-in for the host's browser launcher: opens a URL with the desktop's browser when there is one.
package com.intellij.ide;

import java.awt.Desktop;
import java.net.URI;

public class BrowserUtil {
  public static void browse(String url) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(new URI(url));
    }
    catch (Exception e) {
      throw new IllegalStateException("cannot open " + url, e);
    }
  }

  public static void open(String url) { browse(url); }
  public static void browse(java.net.URL url) { browse(url.toString()); }
}
