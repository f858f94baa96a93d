// Stand-in for the host's directory chooser: picks the view's only directory; choosing among several needs a dialog.
package com.intellij.ide.util;

import com.intellij.ide.IdeView;
import com.intellij.psi.PsiDirectory;

public final class DirectoryChooserUtil {
  private DirectoryChooserUtil() {}

  public static PsiDirectory getOrChooseDirectory(IdeView view) {
    PsiDirectory[] dirs = view.getDirectories();
    if (dirs.length == 0) return null;
    if (dirs.length == 1) return dirs[0];
    throw new UnsupportedOperationException("stand-in host: no directory chooser dialog");
  }
}
