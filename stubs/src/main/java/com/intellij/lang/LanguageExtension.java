// Stand-in for the host's per-language extensions: plugin.xml entries of a point with a language attribute.
package com.intellij.lang;

import com.intellij.ide.plugins.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class LanguageExtension<T> {
  private final String name;

  public LanguageExtension(String name) { this.name = name; }

  public String getName() { return name; }

  /** The extensions registered for the language or one of its base languages, or for no language. */
  @SuppressWarnings("unchecked")
  public List<T> allForLanguage(Language language) {
    List<PluginRegistry.Declaration> declarations = PluginRegistry.INSTANCE.declarations(name);
    List<Object> extensions = PluginRegistry.INSTANCE.extensions(name);
    List<T> result = new ArrayList<>();
    for (int i = 0; i < extensions.size(); i++) {
      String id = i < declarations.size() ? declarations.get(i).getAttributes().get("language") : null;
      if (id == null || id.isEmpty() || language.isKindOf(id)) result.add((T)extensions.get(i));
    }
    return result;
  }

  public T forLanguage(Language language) {
    List<T> all = allForLanguage(language);
    // Registration order wins here; the platform tries the exact language first.
    return all.isEmpty() ? null : all.get(0);
  }
}
