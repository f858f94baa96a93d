// Stand-in for the host's ready-made file chooser descriptors.
package com.intellij.openapi.fileChooser;

public final class FileChooserDescriptorFactory {
  private FileChooserDescriptorFactory() {}

  public static FileChooserDescriptor singleFile() { return new FileChooserDescriptor(true, false, false, false, false, false); }
  public static FileChooserDescriptor singleDir() { return new FileChooserDescriptor(false, true, false, false, false, false); }
}
