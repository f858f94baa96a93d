// Stand-in for the host's names of the places an action is invoked from.
package com.intellij.openapi.actionSystem;

/**
 * Holds only a few of the host's place names.
 */
public final class ActionPlaces {
  public static final String UNKNOWN = "unknown";
  public static final String POPUP = "popup";
  public static final String EDITOR_POPUP = "EditorPopup";
  public static final String EDITOR_TOOLBAR = "EditorToolbar";
  public static final String EDITOR_GUTTER_POPUP = "ICON_NAVIGATION_SECONDARY_BUTTONS";
  public static final String KEYBOARD_SHORTCUT = "keyboard shortcut";
  public static final String MAIN_MENU = "MainMenu";
  public static final String TOOLBAR = "toolbar";
  public static final String PROJECT_VIEW_POPUP = "ProjectViewPopup";
  public static final String EDITOR_TAB = "EditorTab";

  private ActionPlaces() {}
}
