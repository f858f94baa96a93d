// Stand-in for the host's file reference helper: the directories that file paths written in a file are resolved against.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;

import java.util.Collection;

public abstract class FileReferenceHelper {
  public abstract Collection<PsiFileSystemItem> getContexts(Project project, VirtualFile file);

  public abstract boolean isMine(Project project, VirtualFile file);
}
