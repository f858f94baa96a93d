// Stand-in for the host's action event: the data context, the presentation to update and the place.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import java.awt.event.InputEvent;

/**
 * Carries the data context, the presentation the action updates, the place and the input event.
 */
public class AnActionEvent {
  private final DataContext dataContext;
  private final Presentation presentation;
  private final String place;
  private final InputEvent inputEvent;

  public AnActionEvent(DataContext dataContext, Presentation presentation, String place, InputEvent inputEvent) {
    this.dataContext = dataContext;
    this.presentation = presentation;
    this.place = place;
    this.inputEvent = inputEvent;
  }

  public static AnActionEvent createEvent(DataContext dataContext, Presentation presentation, String place, InputEvent inputEvent) {
    return new AnActionEvent(dataContext, presentation == null ? new Presentation() : presentation, place, inputEvent);
  }

  public static AnActionEvent createFromAnAction(AnAction action, InputEvent event, String place, DataContext dataContext) {
    return new AnActionEvent(dataContext, action.getTemplatePresentation().clone(), place, event);
  }

  public DataContext getDataContext() { return dataContext; }
  public Presentation getPresentation() { return presentation; }
  public String getPlace() { return place; }
  public InputEvent getInputEvent() { return inputEvent; }
  /** Whether the action was chosen from a context menu. */
  public boolean isFromContextMenu() { return place != null && (place.equals(ActionPlaces.POPUP) || place.endsWith("Popup")); }
  public <T> T getData(DataKey<T> key) { return dataContext.getData(key); }
  public Project getProject() { return (Project)dataContext.getData("project"); }

  /**
   * Drops the UI kind, which the host keeps on the event.
   */
  public static AnActionEvent createEvent(DataContext dataContext, Presentation presentation, String place, ActionUiKind uiKind, InputEvent inputEvent) {
    return createEvent(dataContext, presentation, place, inputEvent);
  }

  public static AnActionEvent createEvent(AnAction action, DataContext dataContext, Presentation presentation, String place, ActionUiKind uiKind, InputEvent inputEvent) {
    return createEvent(dataContext, presentation == null ? action.getTemplatePresentation().clone() : presentation, place, inputEvent);
  }
}
