// Stand-in for the host's transformer between a file's stored text and the text its editor shows.
package com.intellij.openapi.vfs.transformer;

import com.intellij.openapi.vfs.VirtualFile;

public interface TextPresentationTransformer {
  CharSequence fromPersistent(CharSequence text, VirtualFile virtualFile);

  CharSequence toPersistent(CharSequence text, VirtualFile virtualFile);
}
