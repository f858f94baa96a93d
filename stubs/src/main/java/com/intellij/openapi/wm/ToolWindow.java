// Stand-in for the host's tool window: a window with an id, an icon and contents (not drawn).
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;

/**
 * Only flags change here: nothing is drawn, and show and activate run their runnable at once.
 */
public class ToolWindow {
  private final String id;
  private final ToolWindowAnchor anchor;
  private final ContentManager contentManager = new ContentManager();
  private Icon icon;
  private boolean visible;
  private boolean active;

  public ToolWindow(String id, ToolWindowAnchor anchor) {
    this.id = id;
    this.anchor = anchor;
  }

  public String getId() { return id; }
  public ToolWindowAnchor getAnchor() { return anchor; }
  public ContentManager getContentManager() { return contentManager; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  public boolean isVisible() { return visible; }
  public void show() { visible = true; }
  public void show(Runnable runnable) { visible = true; if (runnable != null) runnable.run(); }
  public void activate(Runnable runnable) { active = true; show(runnable); }
  public boolean isActive() { return active; }
  public void hide() { visible = false; active = false; }
}
