// Stand-in for the host's single-root view provider: its file size limit check, which a file can be exempted from.
package com.intellij.psi;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public class SingleRootFileViewProvider {
  private static final Key<Boolean> NO_SIZE_LIMIT = Key.create("SingleRootFileViewProvider.NO_SIZE_LIMIT");

  public static void doNotCheckFileSizeLimit(VirtualFile file) { file.putUserData(NO_SIZE_LIMIT, Boolean.TRUE); }
  /**
   * Always false, however large the file, where the platform compares its length with a limit.
   */
  public static boolean isTooLargeForIntelligence(VirtualFile file) { return false; }
}
