// Stand-in for the host's structure view: the shown structure tree of a file.
package com.intellij.ide.structureView;

import com.intellij.openapi.Disposable;

public interface StructureView extends Disposable {
  StructureViewModel getTreeModel();
}
