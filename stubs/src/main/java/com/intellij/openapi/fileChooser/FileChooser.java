// Stand-in for the host's file chooser dialog; the stand-in host has no dialog to pick a file in. As in the host's
// headless test runs, a chooser put in its place picks the file from the descriptor it is given.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.function.Function;

public final class FileChooser {
  private FileChooser() {}

  private static volatile Function<FileChooserDescriptor, VirtualFile> chooser;

  /** Puts a chooser in the dialog's place, as the host's test framework does; null takes it away. */
  public static void setHeadlessChooser(Function<FileChooserDescriptor, VirtualFile> headlessChooser) { chooser = headlessChooser; }

  /**
   * Throws when no chooser is set; the host shows a dialog.
   */
  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    Function<FileChooserDescriptor, VirtualFile> headless = chooser;
    if (headless == null) throw new UnsupportedOperationException("stand-in host: no file chooser dialog");
    return headless.apply(descriptor);
  }
}
