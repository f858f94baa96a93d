// Stand-in for the host's program parameters helper: splits a parameter string into parameters.
package com.intellij.execution.util;

import java.util.ArrayList;
import java.util.List;

public class ProgramParametersConfigurator {
  /** Splits on blanks outside double quotes; quotes are removed. Macros are left as they are. */
  public static List<String> expandMacrosAndParseParameters(String parametersString) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean quoted = false;
    boolean any = false;
    for (char c : parametersString.toCharArray()) {
      if (c == '"') { quoted = !quoted; any = true; }
      else if (Character.isWhitespace(c) && !quoted) {
        if (any) { result.add(current.toString()); current.setLength(0); any = false; }
      }
      else { current.append(c); any = true; }
    }
    if (any) result.add(current.toString());
    return result;
  }
}
