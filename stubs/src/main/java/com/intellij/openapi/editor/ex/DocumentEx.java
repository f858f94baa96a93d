// Stand-in for the host's document with a settable modification stamp.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;

public interface DocumentEx extends Document {
  void setModificationStamp(long modificationStamp);
}
