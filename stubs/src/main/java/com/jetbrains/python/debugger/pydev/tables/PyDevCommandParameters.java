// Stand-in for the host Python debugger's table-command parameters: a row range and a format.
package com.jetbrains.python.debugger.pydev.tables;

import com.jetbrains.python.tables.TableCommandParameters;

public class PyDevCommandParameters implements TableCommandParameters {
  private final Integer start;
  private final Integer end;
  private final String format;

  public PyDevCommandParameters(Integer start, Integer end, String format) {
    this.start = start;
    this.end = end;
    this.format = format;
  }

  public Integer getStart() { return start; }

  public Integer getEnd() { return end; }

  public String getFormat() { return format; }
}
