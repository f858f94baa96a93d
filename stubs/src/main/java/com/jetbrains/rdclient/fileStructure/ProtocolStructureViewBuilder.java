// Stand-in for the host's structure view builder of a frontend editor, whose structure the backend sends over the protocol.
package com.jetbrains.rdclient.fileStructure;

import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.openapi.editor.Editor;

public abstract class ProtocolStructureViewBuilder extends TreeBasedStructureViewBuilder {
  @Override
  public StructureViewModel createStructureViewModel(Editor editor) {
    throw new UnsupportedOperationException("stand-in host: no backend sends a structure over a protocol here");
  }
}
