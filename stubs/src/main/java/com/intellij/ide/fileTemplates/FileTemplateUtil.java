// Stand-in for the host's template helper: makes a file in a directory from a template's text.
package com.intellij.ide.fileTemplates;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.util.Properties;

public final class FileTemplateUtil {
  public static PsiElement createFromTemplate(FileTemplate template, String fileName, Properties props, PsiDirectory directory) throws Exception {
    String extension = template.getExtension();
    String name = extension.isEmpty() || fileName.endsWith("." + extension) ? fileName : fileName + "." + extension;
    directory.checkCreateFile(name);
    // Only plain ${NAME} replacement happens here; the host evaluates the text as a Velocity
    // template, directives included.
    String text = template.getText(props == null ? java.util.Map.of() : props);
    com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.application.WriteAction.compute(() -> {
      com.intellij.openapi.vfs.VirtualFile made = directory.getVirtualFile().createChildData(FileTemplateUtil.class, name);
      made.setBinaryContent(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      return made;
    });
    return com.intellij.psi.PsiManager.getInstance(directory.getProject()).findFile(file);
  }
}
