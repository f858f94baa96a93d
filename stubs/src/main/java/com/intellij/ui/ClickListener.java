// Stand-in for the host's click listener: a mouse listener that reports clicks with their count.
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class ClickListener {
  private final MouseAdapter adapter = new MouseAdapter() {
    // The result of onClick is ignored here; the IntelliJ Platform consumes the event when it is
    // true.
    @Override public void mouseClicked(MouseEvent e) { onClick(e, e.getClickCount()); }
  };

  public abstract boolean onClick(MouseEvent event, int clickCount);

  public void installOn(Component c) { c.addMouseListener(adapter); }

  public void uninstall(Component c) { c.removeMouseListener(adapter); }
}
