// Stand-in for the host's text transformers between a file's stored and shown text: the stand-in host registers none, so text passes unchanged.
package com.intellij.openapi.vfs.transformer;

import com.intellij.openapi.vfs.VirtualFile;

public final class TextPresentationTransformers {
  private TextPresentationTransformers() {}

  public static CharSequence toPersistent(CharSequence text, VirtualFile file) { return text; }
}
