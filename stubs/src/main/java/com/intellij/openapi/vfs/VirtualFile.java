// Stand-in for the host's virtual file: a file of some virtual file system, with user data.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Defaults differ from the IntelliJ Platform here: the charset is always UTF-8 and the
 * modification stamp is the time stamp.
 */
public abstract class VirtualFile extends UserDataHolderBase {
  public static final String PROP_NAME = "name";
  private static final Key<String> DETECTED_LINE_SEPARATOR = Key.create("DETECTED_LINE_SEPARATOR");

  public abstract String getName();
  public CharSequence getNameSequence() { return getName(); }
  public abstract String getPath();
  public abstract boolean isDirectory();
  public abstract VirtualFile getParent();
  public abstract boolean isValid();
  public abstract boolean isWritable();
  public abstract long getTimeStamp();
  public abstract long getLength();
  public abstract VirtualFileSystem getFileSystem();
  public abstract byte[] contentsToByteArray() throws IOException;
  public abstract OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException;

  /**
   * Empty unless overridden; the platform leaves this abstract.
   */
  public VirtualFile[] getChildren() { return new VirtualFile[0]; }
  public String getUrl() { return getFileSystem().getProtocol() + "://" + getPath(); }
  public String getPresentableUrl() { return getPath(); }
  public String getPresentableName() { return getName(); }
  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
  }
  public String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }
  public FileType getFileType() { return FileTypeRegistry.getInstance().getFileTypeByFile(this); }
  public Charset getCharset() { return StandardCharsets.UTF_8; }
  public long getModificationStamp() { return getTimeStamp(); }
  public long getModificationCount() { return getModificationStamp(); }
  public boolean isInLocalFileSystem() { return false; }
  public String getCanonicalPath() { return getPath(); }
  public String getDetectedLineSeparator() { return getUserData(DETECTED_LINE_SEPARATOR); }
  public void setDetectedLineSeparator(String separator) { putUserData(DETECTED_LINE_SEPARATOR, separator); }
  public void setWritable(boolean writable) throws IOException {
    if (!toNioPath().toFile().setWritable(writable)) throw new IOException("can't change writability of " + getPath());
  }

  public InputStream getInputStream() throws IOException { return new java.io.ByteArrayInputStream(contentsToByteArray()); }
  public final OutputStream getOutputStream(Object requestor) throws IOException { return getOutputStream(requestor, -1, -1); }
  public void setBinaryContent(byte[] content) throws IOException {
    try (OutputStream out = getOutputStream(null)) { out.write(content); }
  }
  public VirtualFile findChild(String name) {
    return Arrays.stream(getChildren()).filter(it -> it.getName().equals(name)).findFirst().orElse(null);
  }
  public VirtualFile findFileByRelativePath(String relativePath) {
    VirtualFile f = this;
    for (String part : relativePath.split("/")) {
      if (f == null) return null;
      if (part.isEmpty()) continue;
      f = part.equals("..") ? f.getParent() : f.findChild(part);
    }
    return f;
  }
  public Path toNioPath() { return Path.of(getPath()); }
  /**
   * Does nothing here, so changes on disk are not seen; the platform rescans.
   */
  public void refresh(boolean asynchronous, boolean recursive) {}
  /**
   * Runs postRunnable at once on this thread; the platform runs it once the refresh ends.
   */
  public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) { if (postRunnable != null) postRunnable.run(); }
  public boolean exists() { return isValid(); }
  public void delete(Object requestor) throws IOException { Files.deleteIfExists(toNioPath()); }
  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    return getFileSystem().findFileByPath(Files.createFile(toNioPath().resolve(name)).toString());
  }
  public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
    return getFileSystem().findFileByPath(Files.createDirectories(toNioPath().resolve(name)).toString());
  }

  @Override
  public String toString() { return "file://" + getPath(); }
}
