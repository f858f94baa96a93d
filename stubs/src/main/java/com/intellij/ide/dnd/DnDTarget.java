// Stand-in for the host's drop target: it tells whether a drag over it can drop, and takes the drop.
package com.intellij.ide.dnd;

public interface DnDTarget extends DnDDropHandler {
  /** Returns true when the event is handled here (the drop is possible or refused for good). */
  boolean update(DnDEvent event);
}
