// Stand-in for the host's "new file from template" dialog: its builder keeps the title and the kinds offered.
package com.intellij.ide.actions;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public final class CreateFileFromTemplateDialog {
  public record Kind(String name, Icon icon, String templateName) {}

  public static final class Builder {
    private String title;
    private final List<Kind> kinds = new ArrayList<>();

    public Builder setTitle(String title) { this.title = title; return this; }
    public Builder addKind(String kind, Icon icon, String templateName) { kinds.add(new Kind(kind, icon, templateName)); return this; }
    public String getTitle() { return title; }
    public List<Kind> getKinds() { return kinds; }
  }
}
