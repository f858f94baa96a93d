// Stand-in for the host's "new file" action: only its helper that splits a path typed as a file name.
package com.intellij.ide.actions;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.impl.file.PsiDirectoryFactory;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;

public class CreateFileAction {
  /** The last part of [newName] as the file name, in the directories its other parts name (created when missing). */
  public static class MkDirs {
    public final String newName;
    public final PsiDirectory directory;

    public MkDirs(String newName, PsiDirectory directory) {
      String[] parts = newName.split("[/\\\\]");
      VirtualFile dir = directory.getVirtualFile();
      try {
        for (int i = 0; i < parts.length - 1; i++) {
          if (parts[i].isEmpty() || parts[i].equals(".")) continue;
          VirtualFile child = dir.findChild(parts[i]);
          dir = child != null ? child : dir.createChildDirectory(this, parts[i]);
        }
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      this.newName = parts[parts.length - 1];
      this.directory = dir == directory.getVirtualFile() ? directory : PsiDirectoryFactory.getInstance(directory.getProject()).createDirectory(dir);
    }
  }
}
