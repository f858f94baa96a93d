// Stand-in for the host's completion contributor: providers registered for the places their patterns match.
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.util.ProcessingContext;
import java.util.ArrayList;
import java.util.List;

public abstract class CompletionContributor {
  private record Entry(CompletionType type, ElementPattern<?> place, CompletionProvider<CompletionParameters> provider) {}

  private final List<Entry> entries = new ArrayList<>();

  public final void extend(CompletionType type, ElementPattern<?> place, CompletionProvider<CompletionParameters> provider) {
    entries.add(new Entry(type, place, provider));
  }

  /** The contributors plugin.xml registers (completion.contributor) for the language or one of its base languages. */
  public static List<CompletionContributor> forLanguage(com.intellij.lang.Language language) {
    return new com.intellij.lang.LanguageExtension<CompletionContributor>("com.intellij.completion.contributor").allForLanguage(language);
  }

  public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
    // Runs every entry whatever its type; the platform matches the request's type.
    for (Entry entry : entries) {
      ProcessingContext context = new ProcessingContext();
      if (entry.place.accepts(parameters.getPosition(), context)) {
        entry.provider.addCompletionVariants(parameters, context, result);
      }
    }
  }
}
