// Stand-in for the host's action helpers: the presentation keys that toolbars read.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.util.Key;

public final class ActionUtil {
  public static final Key<String> TOOLTIP_TEXT = Key.create("TOOLTIP_TEXT");
  public static final Key<Boolean> ALWAYS_VISIBLE_GROUP = Key.create("ALWAYS_VISIBLE_GROUP");
  public static final Key<Boolean> SHOW_TEXT_IN_TOOLBAR = Key.create("SHOW_TEXT_IN_TOOLBAR");
  public static final Key<Boolean> USE_SMALL_FONT_IN_TOOLBAR = Key.create("USE_SMALL_FONT_IN_TOOLBAR");
  public static final Key<String> SECONDARY_TEXT = Key.create("SECONDARY_TEXT");
  public static final Key<Boolean> HIDE_DROPDOWN_ICON = Key.create("HIDE_DROPDOWN_ICON");

  private ActionUtil() {}

  public static com.intellij.openapi.actionSystem.ShortcutSet getShortcutSet(String id) {
    com.intellij.openapi.actionSystem.AnAction action = getAction(id);
    return action != null && action.getShortcutSet() != null ? action.getShortcutSet() : new com.intellij.openapi.actionSystem.CustomShortcutSet();
  }

  public static com.intellij.openapi.actionSystem.AnAction getAction(String id) {
    return com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(id);
  }

  /** Updates the action for the place and performs it when it stays enabled; then runs onDone. */
  public static void invokeAction(com.intellij.openapi.actionSystem.AnAction action, java.awt.Component component, String place,
                                  java.awt.event.InputEvent inputEvent, Runnable onDone) {
    // Uses an empty data context and ignores component, unlike the platform's, which takes the
    // context from the component.
    com.intellij.openapi.actionSystem.AnActionEvent event = com.intellij.openapi.actionSystem.AnActionEvent.createEvent(
      com.intellij.openapi.actionSystem.DataContext.EMPTY_CONTEXT, new com.intellij.openapi.actionSystem.Presentation(), place, inputEvent);
    action.update(event);
    if (event.getPresentation().isEnabled()) action.actionPerformed(event);
    if (onDone != null) onDone.run();
  }
}
