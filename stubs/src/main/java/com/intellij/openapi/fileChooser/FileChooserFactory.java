// Stand-in for the host's file chooser dialogs, shown with Swing's file chooser (or, in headless tests, a saver put in their place).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import javax.swing.JFileChooser;
import java.io.File;

public class FileChooserFactory {
  /** The application's service, so a test may stand in for the user at the dialog. */
  public static FileChooserFactory getInstance() { return com.intellij.openapi.application.ApplicationManager.getApplication().getService(FileChooserFactory.class); }

  private static volatile java.util.function.Function<String, File> headlessSaver;

  /** Puts a saver in the save dialog's place, as the host's test framework does in headless runs; null takes it away. */
  public static void setHeadlessSaver(java.util.function.Function<String, File> saver) { headlessSaver = saver; }

  /**
   * The descriptor's extensions and description are never applied, unlike the host's save dialog.
   */
  public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
    java.util.function.Function<String, File> headless = headlessSaver;
    if (headless != null) return fileName -> { File file = headless.apply(fileName); return file == null ? null : new VirtualFileWrapper(file); };
    return fileName -> {
      JFileChooser chooser = new JFileChooser(project != null && project.getBasePath() != null ? new File(project.getBasePath()) : null);
      chooser.setDialogTitle(descriptor.getTitle());
      if (fileName != null) chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));
      return chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION ? new VirtualFileWrapper(chooser.getSelectedFile()) : null;
    };
  }
}
