// Stand-in for the host Python debugger's image-command parameters: a chunk offset and an image id.
package com.jetbrains.python.debugger.pydev.tables;

import com.jetbrains.python.tables.TableCommandParameters;

public class PyDevImageCommandParameters implements TableCommandParameters {
  private final Integer offset;
  private final String imageId;

  public PyDevImageCommandParameters(Integer offset, String imageId) {
    this.offset = offset;
    this.imageId = imageId;
  }

  public Integer getOffset() { return offset; }

  public String getImageId() { return imageId; }
}
