// Stand-in for the host's event queue: the AWT event being dispatched.
package com.intellij.ide;

import java.awt.AWTEvent;
import java.awt.EventQueue;

public class IdeEventQueue {
  private static final IdeEventQueue INSTANCE = new IdeEventQueue();

  public static IdeEventQueue getInstance() { return INSTANCE; }

  public AWTEvent getTrueCurrentEvent() { return EventQueue.getCurrentEvent(); }
}
