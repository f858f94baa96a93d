// Stand-in for the host's ANSI escape decoder: hands on the text between escape sequences, tagged with the output kind,
// or, where a colour sequence (SGR 30-37, 90-97) is in force, with a content type of that colour.
package com.intellij.execution.process;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnsiEscapeDecoder {
  private static final Pattern ESCAPE = Pattern.compile("\u001B\\[([0-9;?]*)([A-Za-z])");
  private static final Color[] COLOURS = {Color.BLACK, new Color(0xCD0000), new Color(0x00CD00), new Color(0xCDCD00),
    new Color(0x0000EE), new Color(0xCD00CD), new Color(0x00CDCD), new Color(0xE5E5E5)};
  private static final Color[] BRIGHT_COLOURS = {new Color(0x7F7F7F), Color.RED, Color.GREEN, Color.YELLOW,
    new Color(0x5C5CFF), Color.MAGENTA, Color.CYAN, Color.WHITE};

  /** The colour code in force, kept from one text to the next as a terminal does; 0 for none. */
  private int colour;

  public interface ColoredTextAcceptor {
    void coloredTextAvailable(String text, Object attributes);
  }

  public void escapeText(String text, Object outputType, ColoredTextAcceptor acceptor) {
    Matcher matcher = ESCAPE.matcher(text);
    int start = 0;
    while (matcher.find()) {
      if (matcher.start() > start) acceptor.coloredTextAvailable(text.substring(start, matcher.start()), attributes(outputType));
      start = matcher.end();
      // Only foreground colours are kept; bold, background and other sequences are dropped, unlike
      // the host.
      if (matcher.group(2).equals("m")) {
        for (String code : matcher.group(1).split(";", -1)) {
          int n = code.isEmpty() ? 0 : Integer.parseInt(code.replace("?", "0"));
          if (n == 0 || n == 39) colour = 0;
          else if ((n >= 30 && n <= 37) || (n >= 90 && n <= 97)) colour = n;
        }
      }
    }
    if (start < text.length()) acceptor.coloredTextAvailable(text.substring(start), attributes(outputType));
  }

  private Object attributes(Object outputType) {
    if (colour == 0) return outputType;
    Color color = colour >= 90 ? BRIGHT_COLOURS[colour - 90] : COLOURS[colour - 30];
    return new ConsoleViewContentType("ANSI_" + colour, new TextAttributes(color, null, null, null, 0));
  }
}
