// Stand-in for the host's registry of commenters by language.
package com.intellij.lang;

public final class LanguageCommenters extends LanguageExtension<Commenter> {
  public static final LanguageCommenters INSTANCE = new LanguageCommenters();

  private LanguageCommenters() { super("com.intellij.lang.commenter"); }
}
