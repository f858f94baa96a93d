// Stand-in for the host's handler of dropped data.
package com.intellij.ide.dnd;

@FunctionalInterface
public interface DnDDropHandler {
  void drop(DnDEvent event);

  /** A drop handler that tells whether it took the drop. */
  interface WithResult extends DnDDropHandler {
    boolean tryDrop(DnDEvent event);

    @Override
    default void drop(DnDEvent event) { tryDrop(event); }
  }
}
