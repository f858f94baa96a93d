// Stand-in for the host's helpers that read the files a drag or paste carries.
package com.intellij.ide.dnd;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileCopyPasteUtil {
  private FileCopyPasteUtil() {}

  public static boolean isFileListFlavorAvailable(DnDEvent event) {
    return event.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
  }

  /** The files of an attached object that is a transferable with a file list, else an empty list. */
  public static List<File> getFileListFromAttachedObject(Object attached) {
    List<File> files = new ArrayList<>();
    if (attached instanceof java.awt.datatransfer.Transferable transferable && transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      try {
        for (Object file : (List<?>)transferable.getTransferData(DataFlavor.javaFileListFlavor)) if (file instanceof File f) files.add(f);
      }
      catch (Exception ignored) {
      }
    }
    return files;
  }
}
