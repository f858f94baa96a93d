// Stand-in for the host's layout of a run tab: named contents over one component (not drawn).
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.Content;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public interface RunnerLayoutUi {
  Content createContent(String contentId, JComponent component, String displayName, Icon icon, JComponent toFocus);
  Content addContent(Content content);
  Content[] getContents();
  JComponent getComponent();

  class Factory {
    private static final Factory INSTANCE = new Factory();

    /**
     * The project is ignored and every caller shares one factory here, unlike the host's
     * project-level service.
     */
    public static Factory getInstance(Project project) { return INSTANCE; }

    public RunnerLayoutUi create(String runnerId, String runnerTitle, String sessionName, Disposable parent) {
      JPanel panel = new JPanel();
      List<Content> contents = new CopyOnWriteArrayList<>();
      return new RunnerLayoutUi() {
        @Override
        public Content createContent(String contentId, JComponent component, String displayName, Icon icon, JComponent toFocus) {
          // The content id, icon and component to focus are ignored here, while the host's layout
          // keeps them on the content it creates.
          return new Content(component, displayName, false);
        }
        @Override
        public Content addContent(Content content) {
          contents.add(content);
          if (content.getComponent() != null) panel.add(content.getComponent());
          return content;
        }
        @Override
        public Content[] getContents() { return contents.toArray(new Content[0]); }
        @Override
        public JComponent getComponent() { return panel; }
      };
    }
  }
}
