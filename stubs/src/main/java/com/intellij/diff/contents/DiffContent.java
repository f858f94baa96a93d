// Stand-in for the host's one side of a diff.
package com.intellij.diff.contents;

import com.intellij.openapi.fileTypes.FileType;

public interface DiffContent {
  FileType getContentType();
}
