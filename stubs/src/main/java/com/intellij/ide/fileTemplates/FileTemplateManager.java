// Stand-in for the host's file template manager of a project: the default properties templates are filled with.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;

import java.time.LocalDate;
import java.util.Properties;

public final class FileTemplateManager {
  private final Project project;

  private FileTemplateManager(Project project) { this.project = project; }

  /**
   * A new manager is made on each call, unlike the host, where the project's manager is one shared
   * service.
   */
  public static FileTemplateManager getInstance(Project project) { return new FileTemplateManager(project); }

  public static FileTemplateManager getDefaultInstance() { return new FileTemplateManager(null); }

  /** A template the plug-in ships as the resource fileTemplates/internal/NAME.ft. */
  public FileTemplate getInternalTemplate(String templateName) {
    String path = "fileTemplates/internal/" + templateName + ".ft";
    java.io.InputStream stream = FileTemplateManager.class.getClassLoader().getResourceAsStream(path);
    // NAME.EXT.ft makes files of extension EXT, for the extensions of the file types the plug-ins declare
    String extension = "";
    for (com.intellij.ide.plugins.PluginRegistry.Declaration type : com.intellij.ide.plugins.PluginRegistry.INSTANCE.declarations("com.intellij.fileType")) {
      for (String ext : type.getAttributes().getOrDefault("extensions", "").split(";")) {
        if (stream != null || ext.isEmpty()) continue;
        stream = FileTemplateManager.class.getClassLoader().getResourceAsStream("fileTemplates/internal/" + templateName + "." + ext + ".ft");
        if (stream != null) extension = ext;
      }
    }
    if (stream == null) throw new IllegalStateException("no internal template " + path);
    String templateExtension = extension;
    String text;
    try (java.io.InputStream in = stream) { text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8); }
    catch (java.io.IOException e) { throw new IllegalStateException(e); }
    return new FileTemplate() {
      @Override public String getName() { return templateName; }
      @Override public String getExtension() { return templateExtension; }
      @Override public String getText() { return text; }
    };
  }

  /**
   * Fills only USER, DATE and PROJECT_NAME; the host's defaults also hold TIME, YEAR, MONTH, DAY
   * and others.
   */
  public Properties getDefaultProperties() {
    Properties properties = new Properties();
    properties.setProperty("USER", System.getProperty("user.name", ""));
    properties.setProperty("DATE", LocalDate.now().toString());
    properties.setProperty("PROJECT_NAME", project == null ? "" : project.getName());
    return properties;
  }
}
