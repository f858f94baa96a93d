// Stand-in for the host's template helper; the stand-in host has no PSI to create files in.
package com.intellij.ide.fileTemplates;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.util.Properties;

public final class FileTemplateUtil {
  public static PsiElement createFromTemplate(FileTemplate template, String fileName, Properties props, PsiDirectory directory) throws Exception {
    throw new UnsupportedOperationException("stand-in host: no PSI to create " + fileName + " from a template");
  }
}
