// Stand-in for the host's missing side of a diff (a file that was added or deleted).
package com.intellij.diff.contents;

import com.intellij.openapi.fileTypes.FileType;

public class EmptyContent implements DiffContent {
  @Override public FileType getContentType() { return null; }
}
