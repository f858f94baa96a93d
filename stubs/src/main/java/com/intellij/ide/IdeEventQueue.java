// Stand-in for the host's event queue: the AWT event being dispatched.
package com.intellij.ide;

import java.awt.AWTEvent;
import java.awt.EventQueue;

public class IdeEventQueue {
  private static final IdeEventQueue INSTANCE = new IdeEventQueue();

  public static IdeEventQueue getInstance() { return INSTANCE; }

  public AWTEvent getTrueCurrentEvent() { return EventQueue.getCurrentEvent(); }

  /** A dispatcher that sees each event first; returning true consumes it. */
  public interface EventDispatcher {
    boolean dispatch(AWTEvent e);
  }

  private final java.util.List<EventDispatcher> dispatchers = new java.util.concurrent.CopyOnWriteArrayList<>();

  public void addDispatcher(EventDispatcher dispatcher, com.intellij.openapi.Disposable parent) {
    // Kept but never called here, unlike the host's queue.
    dispatchers.add(dispatcher);
    if (parent != null) com.intellij.openapi.util.Disposer.register(parent, () -> dispatchers.remove(dispatcher));
  }
}
