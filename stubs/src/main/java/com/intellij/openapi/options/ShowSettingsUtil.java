// Stand-in for the host's settings dialog launcher: a plain dialog of one page (a configurable that plugin.xml declares,
// found by its class or id, or one handed in), its component reset from the stored settings and applied on OK. Without a
// screen there is nothing to show: the page's component is made and reset, and the dialog counts as not applied.
package com.intellij.openapi.options;

import com.intellij.ide.plugins.PluginRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import java.awt.GraphicsEnvironment;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();
  private static final List<String> POINTS = List.of("com.intellij.applicationConfigurable", "com.intellij.projectConfigurable");

  public static ShowSettingsUtil getInstance() { return INSTANCE; }

  public <T> void showSettingsDialog(Project project, Class<T> configurableClass) {
    Configurable page = find(project, configurableClass, null);
    // a page of the host's own, which no plugin.xml declares
    if (page == null) page = (Configurable)PluginRegistry.INSTANCE.instantiate(configurableClass, project == null ? List.of() : List.of(project));
    editConfigurable(project, page, null);
  }

  public void showSettingsDialog(Project project, String nameToSelect) {
    Configurable page = find(project, null, nameToSelect);
    if (page == null) throw new IllegalArgumentException("No settings page " + nameToSelect);
    editConfigurable(project, page, null);
  }

  /** Shows a dialog of one configurable, running advancedInitialization once it is set up; true when applied. */
  public boolean editConfigurable(Project project, Configurable configurable, Runnable advancedInitialization) {
    JComponent component = configurable.createComponent();
    configurable.reset();
    if (advancedInitialization != null) advancedInitialization.run();
    if (GraphicsEnvironment.isHeadless()) return false;
    DialogWrapper dialog = new DialogWrapper(project) {
      @Override
      protected JComponent createCenterPanel() {
        return component == null || configurable instanceof Configurable.NoScroll ? component : new JScrollPane(component);
      }

      @Override
      protected void doOKAction() {
        try {
          if (configurable.isModified()) configurable.apply();
          super.doOKAction();
        }
        catch (ConfigurationException e) {
          Messages.showErrorDialog(project, e.getMessage(), e.getTitle() != null ? e.getTitle() : getTitle());
        }
      }

      @Override
      public void doCancelAction() {
        configurable.cancel();
        super.doCancelAction();
      }
    };
    dialog.setTitle(configurable.getDisplayName());
    try {
      return dialog.showAndGet();
    }
    finally {
      configurable.disposeUIResources();
    }
  }

  /** The declared page of the given class, or of the given id or display name; an application's page is its registered instance. */
  private static Configurable find(Project project, Class<?> type, String name) {
    for (String point : POINTS) {
      for (PluginRegistry.Declaration declaration : PluginRegistry.INSTANCE.declarations(point)) {
        String instance = declaration.getAttributes().get("instance");
        if (instance == null) continue;
        Class<?> cls;
        try {
          cls = Class.forName(instance, true, ShowSettingsUtil.class.getClassLoader());
        }
        catch (ClassNotFoundException e) {
          continue;
        }
        boolean matches = type != null ? type.isAssignableFrom(cls)
                                       : name.equals(declaration.getAttributes().get("id")) || name.equals(declaration.getAttributes().get("displayName"));
        if (!matches) continue;
        if (point.equals(POINTS.get(1))) return (Configurable)PluginRegistry.INSTANCE.instantiate(cls, List.of(project));
        for (Object page : PluginRegistry.INSTANCE.extensions(point)) {
          if (page.getClass() == cls) return (Configurable)page;
        }
      }
    }
    return null;
  }
}
