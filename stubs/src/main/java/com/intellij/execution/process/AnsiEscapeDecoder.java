// Stand-in for the host's ANSI escape decoder: hands on the text between escape sequences, tagged with the output kind.
package com.intellij.execution.process;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnsiEscapeDecoder {
  private static final Pattern ESCAPE = Pattern.compile("\u001B\\[[0-9;?]*[A-Za-z]");

  public interface ColoredTextAcceptor {
    void coloredTextAvailable(String text, Object attributes);
  }

  public void escapeText(String text, Object outputType, ColoredTextAcceptor acceptor) {
    Matcher matcher = ESCAPE.matcher(text);
    int start = 0;
    while (matcher.find()) {
      if (matcher.start() > start) acceptor.coloredTextAvailable(text.substring(start, matcher.start()), outputType);
      start = matcher.end();
    }
    if (start < text.length()) acceptor.coloredTextAvailable(text.substring(start), outputType);
  }
}
