// Stand-in for the host's converter between a file's stored text and its document's text.
package com.intellij.openapi.fileEditor.impl.converter;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileTextConverter {
  ExtensionPointName<FileTextConverter> EP_NAME = ExtensionPointName.create("com.intellij.fileTextConverter");

  boolean isApplicable(VirtualFile virtualFile);
  default int getFileSizeLoadLimit(VirtualFile virtualFile, int limit) { return limit; }
  String convertToSaveTextToFile(String text, VirtualFile virtualFile);
  CharSequence convertToLoadDocumentFromFile(CharSequence text, VirtualFile virtualFile);

  /** The first registered converter that applies to the file, or null. */
  static FileTextConverter find(VirtualFile file) {
    for (FileTextConverter converter : EP_NAME.getExtensionList()) if (converter.isApplicable(file)) return converter;
    return null;
  }
}
