// Stand-in for the host's module: a named part of a project, with the path of its module file.
package com.intellij.openapi.module;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface Module extends UserDataHolder, Disposable {
  String getName();
  Project getProject();
  String getModuleFilePath();
  /** A module goes with its project. */
  default boolean isDisposed() { return getProject().isDisposed(); }
  /** The module file, or null when it is not on disk. */
  default com.intellij.openapi.vfs.VirtualFile getModuleFile() { return com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(getModuleFilePath()); }
}
