// Stand-in for the host's virtual file helpers: ancestry and relative paths.
package com.intellij.openapi.vfs;

import java.io.OutputStream;

public class VfsUtilCore {
  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    VirtualFile f = strict ? file.getParent() : file;
    while (f != null) {
      if (f.equals(ancestor)) return true;
      f = f.getParent();
    }
    return false;
  }

  public static String getRelativePath(VirtualFile file, VirtualFile ancestor) { return getRelativePath(file, ancestor, '/'); }

  public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
    if (!isAncestor(ancestor, file, false)) return null;
    String rest = file.getPath().substring(ancestor.getPath().length());
    if (rest.startsWith("/")) rest = rest.substring(1);
    return rest.replace('/', separator);
  }

  /** The path of file relative to ancestor, with ".." where file is not below it. */
  public static String getRelativeLocation(VirtualFile file, VirtualFile ancestor) {
    if (file == null || ancestor == null) return null;
    return ancestor.toNioPath().relativize(file.toNioPath()).toString().replace('\\', '/');
  }

  /** The host adds the file's byte order mark here; stand-in files carry none, so the stream goes on as it is. */
  public static OutputStream outputStreamAddingBOM(OutputStream stream, VirtualFile file) { return stream; }
}
