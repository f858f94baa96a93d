// Stand-in for the host's project manager: the projects that are open, and closing one as the host does.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private final List<Project> openProjects = new CopyOnWriteArrayList<>();
  private final Map<Project, List<VetoableProjectManagerListener>> closeListeners = new ConcurrentHashMap<>();

  public static ProjectManager getInstance() { return INSTANCE; }

  public Project[] getOpenProjects() { return openProjects.toArray(new Project[0]); }

  /** The template project of new projects; the stand-in host has none. */
  public Project getDefaultProject() { throw new UnsupportedOperationException("stand-in host: no default project"); }

  /** Where the stand-in host records a project it opens. */
  public void projectOpened(Project project) { openProjects.add(project); }
  public void projectClosed(Project project) { openProjects.remove(project); closeListeners.remove(project); }

  /** [listener] is asked before [project] closes. */
  public void addProjectManagerListener(Project project, VetoableProjectManagerListener listener) {
    closeListeners.computeIfAbsent(project, p -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /**
   * Closes [project] as the host does: its listeners are asked whether it may close, the application's project-close listeners
   * hear it closing, the project is disposed with its services and disposables, then they hear it closed. False when one refused.
   */
  public boolean closeAndDispose(Project project) {
    for (VetoableProjectManagerListener listener : closeListeners.getOrDefault(project, List.of())) {
      if (!listener.canClose(project)) return false;
    }
    ProjectCloseListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(ProjectCloseListener.TOPIC);
    publisher.projectClosing(project);
    Disposer.dispose(project);
    publisher.projectClosed(project);
    return true;
  }
}
