// Stand-in for the host's parser definitions by language, from plugin.xml's lang.parserDefinition entries.
package com.intellij.lang;

public final class LanguageParserDefinitions extends LanguageExtension<ParserDefinition> {
  public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();

  private LanguageParserDefinitions() { super("com.intellij.lang.parserDefinition"); }
}
