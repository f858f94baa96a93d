// Stand-in for the host's description of what a file chooser may pick: files, folders, one or many.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
  private final boolean chooseFiles;
  private final boolean chooseFolders;
  private final boolean chooseMultiple;

  /**
   * Ignores the three jar flags, which the host's descriptor keeps.
   */
  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
    this.chooseFiles = chooseFiles;
    this.chooseFolders = chooseFolders;
    this.chooseMultiple = chooseMultiple;
  }

  public boolean isChooseFiles() { return chooseFiles; }
  public boolean isChooseFolders() { return chooseFolders; }
  public boolean isChooseMultiple() { return chooseMultiple; }

  private String extensionFilterDescription;
  private java.util.List<String> extensionFilter = java.util.List.of();

  /** Lets the chooser pick only files with one of the given extensions. */
  public FileChooserDescriptor withExtensionFilter(String description, String... extensions) {
    this.extensionFilterDescription = description;
    this.extensionFilter = java.util.List.of(extensions);
    return this;
  }

  public String getExtensionFilterDescription() { return extensionFilterDescription; }
  public java.util.List<String> getExtensionFilter() { return extensionFilter; }
}
