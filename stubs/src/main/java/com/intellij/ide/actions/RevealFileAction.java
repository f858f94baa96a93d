// Stand-in for the host's action that shows a file in the system file manager.
package com.intellij.ide.actions;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;

public final class RevealFileAction {
  private RevealFileAction() {}

  public static String getActionName() { return "Reveal in File Manager"; }

  public static void openFile(Path file) {
    if (!Desktop.isDesktopSupported()) throw new UnsupportedOperationException("stand-in host: no desktop to show " + file + " in");
    try { Desktop.getDesktop().open(file.toFile()); }
    catch (IOException e) { throw new RuntimeException(e); }
  }
}
