// Stand-in for the host's file template manager of a project: the default properties templates are filled with.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;

import java.time.LocalDate;
import java.util.Properties;

public final class FileTemplateManager {
  private final Project project;

  private FileTemplateManager(Project project) { this.project = project; }

  public static FileTemplateManager getInstance(Project project) { return new FileTemplateManager(project); }

  public Properties getDefaultProperties() {
    Properties properties = new Properties();
    properties.setProperty("USER", System.getProperty("user.name", ""));
    properties.setProperty("DATE", LocalDate.now().toString());
    properties.setProperty("PROJECT_NAME", project == null ? "" : project.getName());
    return properties;
  }
}
