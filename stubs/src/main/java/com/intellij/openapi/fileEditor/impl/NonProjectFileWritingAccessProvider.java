// Stand-in for the host's guard of writes to files outside the project: the files allowed explicitly.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NonProjectFileWritingAccessProvider {
  private static final Set<VirtualFile> allowed = ConcurrentHashMap.newKeySet();

  public static void allowWriting(Collection<? extends VirtualFile> files) { allowed.addAll(files); }
}
