// Stand-in for the host's content manager of a tool window: its contents and the selected one.
package com.intellij.ui.content;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentManager {
  private final List<Content> contents = new CopyOnWriteArrayList<>();
  private Content selected;
  private final List<ContentManagerListener> listeners = new CopyOnWriteArrayList<>();

  public void addContentManagerListener(ContentManagerListener listener) { listeners.add(listener); }

  public void addContent(Content content) { contents.add(content); for (ContentManagerListener l : listeners) l.contentAdded(new ContentManagerEvent(this, content)); }

  /**
   * Unlike addContent(Content), this tells no listener; the platform's manager reports both.
   */
  public void addContent(Content content, int order) { contents.add(Math.min(Math.max(order, 0), contents.size()), content); }

  public boolean removeContent(Content content, boolean dispose) {
    boolean removed = contents.remove(content);
    if (removed && dispose) content.dispose();
    // Removing the selected content leaves nothing selected here; the platform selects another
    // content.
    if (selected == content) selected = null;
    if (removed) for (ContentManagerListener l : listeners) l.contentRemoved(new ContentManagerEvent(this, content));
    return removed;
  }

  public Content[] getContents() { return contents.toArray(new Content[0]); }

  public int getContentCount() { return contents.size(); }

  public Content getSelectedContent() { return selected; }

  public void setSelectedContent(Content content) {
    selected = content;
    for (ContentManagerListener l : listeners) l.selectionChanged(new ContentManagerEvent(this, content));
  }
}
