// Stand-in for the host's unique name generator: adds a number to a name that is taken.
package com.intellij.util.text;

import java.util.Collection;

public class UniqueNameGenerator {
  public static String generateUniqueName(String defaultName, Collection<String> existingNames) {
    if (!existingNames.contains(defaultName)) return defaultName;
    for (int i = 2; ; i++) {
      String candidate = defaultName + " (" + i + ")";
      if (!existingNames.contains(candidate)) return candidate;
    }
  }
}
