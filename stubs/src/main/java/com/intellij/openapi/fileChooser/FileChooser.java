// Stand-in for the host's file chooser dialog; the stand-in host has no dialog to pick a file in.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class FileChooser {
  private FileChooser() {}

  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    throw new UnsupportedOperationException("stand-in host: no file chooser dialog");
  }
}
