// Stand-in for the host's marker of a focused component that handles some keys itself, before the IDE's key dispatcher.
package com.intellij.ide;

import java.awt.event.KeyEvent;

public interface KeyboardAwareFocusOwner {
  boolean skipKeyEventDispatcher(KeyEvent event);
}
