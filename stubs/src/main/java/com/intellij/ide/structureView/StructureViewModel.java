// Stand-in for the host's structure view model: the root element of a file's structure tree.
package com.intellij.ide.structureView;

import com.intellij.openapi.Disposable;

public interface StructureViewModel extends Disposable {
  StructureViewTreeElement getRoot();

  interface ElementInfoProvider extends StructureViewModel {
    boolean isAlwaysShowsPlus(StructureViewTreeElement element);
    boolean isAlwaysLeaf(StructureViewTreeElement element);
  }
}
