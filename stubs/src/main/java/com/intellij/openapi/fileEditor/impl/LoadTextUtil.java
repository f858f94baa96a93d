// Stand-in for the host's text loading helpers: line separators of a file's text.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class LoadTextUtil {
  /** The file's text in its charset. */
  public static CharSequence loadText(VirtualFile file) {
    try {
      return new String(file.contentsToByteArray(), file.getCharset());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The text of the bytes in the file's charset, line separators turned into newlines; the separator found is kept on the file when asked. */
  public static CharSequence getTextByBinaryPresentation(byte[] bytes, VirtualFile file, boolean saveDetectedSeparators, boolean saveBOM, boolean ignoreBOM) {
    // saveBOM and ignoreBOM are ignored here: a byte order mark stays in the text as a leading
    // character, where the host strips it.
    String text = new String(bytes, file.getCharset());
    String separator = text.contains("\r\n") ? "\r\n" : text.contains("\r") ? "\r" : text.contains("\n") ? "\n" : null;
    if (saveDetectedSeparators && separator != null) file.setDetectedLineSeparator(separator);
    return text.replace("\r\n", "\n").replace('\r', '\n');
  }

  /** The first line separator in the file's text, or null when it has none. */
  public static String detectLineSeparator(VirtualFile file, boolean checkFile) {
    String known = file.getDetectedLineSeparator();
    if (known != null || !checkFile) return known;
    try {
      String text = new String(file.contentsToByteArray(), file.getCharset());
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c == '\n') return "\n";
        if (c == '\r') return i + 1 < text.length() && text.charAt(i + 1) == '\n' ? "\r\n" : "\r";
      }
      return null;
    }
    catch (IOException e) {
      return null;
    }
  }

  /** Rewrites the file's text with every line separator turned into newSeparator. */
  public static void changeLineSeparators(Project project, VirtualFile file, String newSeparator, Object requestor) {
    try {
      String text = new String(file.contentsToByteArray(), file.getCharset()).replace("\r\n", "\n").replace('\r', '\n');
      String converted = text.replace("\n", newSeparator);
      if (file instanceof LightVirtualFile) {
        ((LightVirtualFile)file).setContent(requestor, converted, false);
      }
      else {
        try (OutputStream out = file.getOutputStream(requestor)) { out.write(converted.getBytes(file.getCharset())); }
      }
      file.setDetectedLineSeparator(newSeparator);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
