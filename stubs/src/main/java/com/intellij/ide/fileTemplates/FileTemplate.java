// Stand-in for the host's file template: a named text with the extension of the files it makes.
package com.intellij.ide.fileTemplates;

public interface FileTemplate {
  String getName();
  String getExtension();
  String getText();

  /** The text with each ${NAME} replaced by the attribute of that name; unknown names stay as they are. */
  default String getText(java.util.Map<?, ?> attributes) {
    // Fills only ${NAME}; IntelliJ evaluates templates with Velocity.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{(\\w+)}").matcher(getText());
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      Object value = attributes.get(m.group(1));
      m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
    }
    m.appendTail(out);
    return out.toString();
  }
}
