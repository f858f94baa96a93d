// Stand-in for the host's simple key-value settings, one store for the application and one for each project.
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PropertiesComponent {
  private static final PropertiesComponent APPLICATION = new PropertiesComponent();
  private static final Map<Project, PropertiesComponent> PROJECTS = new ConcurrentHashMap<>();
  /**
   * Values live only in memory and are lost on exit, unlike the host's store, which is saved with
   * its settings.
   */
  private final Map<String, String> values = new ConcurrentHashMap<>();

  public static PropertiesComponent getInstance() { return APPLICATION; }

  public static PropertiesComponent getInstance(Project project) { return PROJECTS.computeIfAbsent(project, p -> new PropertiesComponent()); }

  public String getValue(String name) { return values.get(name); }

  public String getValue(String name, String defaultValue) { return values.getOrDefault(name, defaultValue); }

  public void setValue(String name, String value) {
    if (value == null) values.remove(name); else values.put(name, value);
  }

  public boolean getBoolean(String name, boolean defaultValue) { String v = values.get(name); return v == null ? defaultValue : Boolean.parseBoolean(v); }

  public void setValue(String name, boolean value) { values.put(name, String.valueOf(value)); }

  public void unsetValue(String name) { values.remove(name); }
}
