// Stand-in for the host's builder of a file's structure view.
package com.intellij.ide.structureView;

public interface StructureViewBuilder {
}
