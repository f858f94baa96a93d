// Stand-in for the host's file chooser dialogs, shown with Swing's file chooser.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import javax.swing.JFileChooser;
import java.io.File;

public class FileChooserFactory {
  /** The application's service, so a test may stand in for the user at the dialog. */
  public static FileChooserFactory getInstance() { return com.intellij.openapi.application.ApplicationManager.getApplication().getService(FileChooserFactory.class); }

  public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
    return fileName -> {
      JFileChooser chooser = new JFileChooser(project != null && project.getBasePath() != null ? new File(project.getBasePath()) : null);
      chooser.setDialogTitle(descriptor.getTitle());
      if (fileName != null) chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));
      return chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION ? new VirtualFileWrapper(chooser.getSelectedFile()) : null;
    };
  }
}
