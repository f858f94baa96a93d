// Stand-in for the host's access to the PSI files of a project's virtual files.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
  /** Where the host keeps the PSI file built for a virtual file. */
  public static final Key<PsiFile> PSI_FILE_KEY = Key.create("PsiManager.PsiFile");

  private final Project project;

  public PsiManager(Project project) { this.project = project; }

  public Project getProject() { return project; }

  public static PsiManager getInstance(Project project) { return project.getService(PsiManager.class); }

  /** Whether the element's file lies under the project's folder. */
  public boolean isInProject(PsiElement element) {
    PsiFileSystemItem item = element instanceof PsiFileSystemItem ? (PsiFileSystemItem) element : element.getContainingFile();
    VirtualFile file = item == null ? null : item.getVirtualFile();
    String base = element.getProject() == null ? null : element.getProject().getBasePath();
    // Judged by the base path alone; the platform asks the project's file index, which knows
    // content roots outside it.
    return file != null && base != null && (file.getPath().equals(base) || file.getPath().startsWith(base + "/"));
  }

  /**
   * The file's PSI file: the one kept for it, else one made by the parser definition of its file type's language, then
   * kept; a valid file that is not a folder and has no parser definition gets a plain text one.
   */
  public PsiFile findFile(VirtualFile file) {
    PsiFile psiFile = file.getUserData(PSI_FILE_KEY);
    if (psiFile != null || !file.isValid() || file.isDirectory()) return psiFile;
    com.intellij.lang.ParserDefinition definition = file.getFileType() instanceof com.intellij.openapi.fileTypes.LanguageFileType lft
      ? com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(lft.getLanguage()) : null;
    if (definition == null) return new com.intellij.psi.impl.source.PsiPlainTextFileImpl(project, file);
    com.intellij.openapi.fileTypes.LanguageFileType type = (com.intellij.openapi.fileTypes.LanguageFileType) file.getFileType();
    PsiFile[] made = new PsiFile[1];
    made[0] = definition.createFile(new FileViewProvider() {
      @Override public VirtualFile getVirtualFile() { return file; }
      @Override public com.intellij.lang.Language getBaseLanguage() { return type.getLanguage(); }
      private final java.util.Set<com.intellij.lang.Language> languages = new java.util.LinkedHashSet<>(java.util.List.of(type.getLanguage()));
      private final java.util.Map<com.intellij.lang.Language, PsiFile> others = new java.util.HashMap<>();
      @Override public PsiFile getPsi(com.intellij.lang.Language target) { return target == type.getLanguage() ? made[0] : other(target); }
      /** As the host's files of several languages (a notebook's code in its cells' language): the tree of another language, made when asked for. */
      private synchronized PsiFile other(com.intellij.lang.Language target) {
        com.intellij.lang.ParserDefinition parser = others.containsKey(target) ? null : com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(target);
        if (parser != null) { languages.add(target); others.put(target, parser.createFile(this)); }
        return others.get(target);
      }
      @Override public java.util.Set<com.intellij.lang.Language> getLanguages() { return languages; }
      @Override public PsiManager getManager() { return PsiManager.this; }
    });
    file.putUserData(PSI_FILE_KEY, made[0]);
    return made[0];
  }

  public FileViewProvider findViewProvider(VirtualFile file) {
    // Null until findFile has kept a PSI file; the platform builds a view provider when asked.
    PsiFile psiFile = file.getUserData(PSI_FILE_KEY);
    return psiFile == null ? null : psiFile.getViewProvider();
  }
}
