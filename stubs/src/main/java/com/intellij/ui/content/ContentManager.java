// Stand-in for the host's content manager of a tool window: its contents and the selected one.
package com.intellij.ui.content;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentManager {
  private final List<Content> contents = new CopyOnWriteArrayList<>();
  private Content selected;

  public void addContent(Content content) { contents.add(content); }

  public void addContent(Content content, int order) { contents.add(Math.min(Math.max(order, 0), contents.size()), content); }

  public boolean removeContent(Content content, boolean dispose) {
    boolean removed = contents.remove(content);
    if (removed && dispose) content.dispose();
    if (selected == content) selected = null;
    return removed;
  }

  public Content[] getContents() { return contents.toArray(new Content[0]); }

  public int getContentCount() { return contents.size(); }

  public Content getSelectedContent() { return selected; }

  public void setSelectedContent(Content content) { selected = content; }
}
