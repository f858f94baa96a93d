// Stand-in for the Python plug-in's console filter of traceback lines: finds the file references of 'File "path", line N'.
package com.jetbrains.python.run;

import com.intellij.execution.filters.Filter;
import com.intellij.openapi.project.Project;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PythonTracebackFilter implements Filter {
  private static final Pattern LINE = Pattern.compile("File \"([^\"]+)\", line (\\d+)");
  private final Project project;

  public PythonTracebackFilter(Project project) { this.project = project; }

  @Override
  public Result applyFilter(String line, int entireLength) {
    Matcher m = LINE.matcher(line);
    if (!m.find()) return null;
    int lineStart = entireLength - line.length();
    return new Result(lineStart + m.start(1), lineStart + m.end(2), m.group(1) + ":" + m.group(2));
  }
}
