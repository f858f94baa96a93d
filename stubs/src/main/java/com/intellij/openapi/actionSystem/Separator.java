// Stand-in for the host's separator between actions, optionally titled.
package com.intellij.openapi.actionSystem;

public final class Separator extends AnAction {
  private static final Separator INSTANCE = new Separator();
  private final String text;

  public Separator() { this(null); }
  public Separator(String text) { this.text = text; }

  public static Separator getInstance() { return INSTANCE; }
  public static Separator create() { return INSTANCE; }
  /**
   * Unlike the platform's, an empty text gives a new separator here, not the shared one.
   */
  public static Separator create(String text) { return text == null ? INSTANCE : new Separator(text); }
  public String getText() { return text; }

  @Override public void actionPerformed(AnActionEvent e) {}
}
