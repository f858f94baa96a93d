// Stand-in for the host's default maker of files from templates: writes the template text into a new file of the directory.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileUtil;
import java.io.IOException;
import java.util.Map;

public class DefaultCreateFromTemplateHandler {
  public boolean handlesTemplate(FileTemplate template) { return true; }

  public PsiElement createFromTemplate(Project project, PsiDirectory directory, String fileName, FileTemplate template,
                                       String templateText, Map<String, Object> props) throws IOException {
    String name = checkAppendExtension(fileName, template);
    directory.checkCreateFile(name);
    VirtualFile file = directory.getVirtualFile().createChildData(this, name);
    VirtualFileUtil.writeText(file, templateText);
    return PsiManager.getInstance(project).findFile(file);
  }

  /** The file name with the template's extension added when it has none. */
  protected String checkAppendExtension(String fileName, FileTemplate template) {
    String extension = template.getExtension();
    return extension.isEmpty() || fileName.endsWith("." + extension) ? fileName : fileName + "." + extension;
  }
}
