// Stand-in for the host's in-memory virtual file: text held in memory, with a name and a modification stamp.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class LightVirtualFile extends VirtualFile {
  private static final VirtualFileSystem MEMORY = new VirtualFileSystem() {
    @Override public String getProtocol() { return "mock"; }
    @Override public VirtualFile findFileByPath(String path) { return null; }
  };

  private final String name;
  private VirtualFile originalFile;
  private CharSequence content;
  private long modificationStamp;
  private boolean writable = true;
  private com.intellij.openapi.fileTypes.FileType fileType;

  public LightVirtualFile() { this(""); }
  public LightVirtualFile(String name) { this(name, ""); }
  public LightVirtualFile(String name, CharSequence content) { this(name, content, System.currentTimeMillis()); }
  public LightVirtualFile(String name, CharSequence content, long modificationStamp) {
    this.name = name;
    this.content = content;
    this.modificationStamp = modificationStamp;
  }
  public LightVirtualFile(String name, com.intellij.openapi.fileTypes.FileType fileType, CharSequence content) {
    this(name, content);
    this.fileType = fileType;
  }
  public LightVirtualFile(VirtualFile original, CharSequence content, long modificationStamp) {
    this(original.getName(), content, modificationStamp);
    this.originalFile = original;
  }

  public VirtualFile getOriginalFile() { return originalFile; }
  public void setOriginalFile(VirtualFile originalFile) { this.originalFile = originalFile; }
  public CharSequence getContent() { return content; }
  public void setContent(Object requestor, CharSequence content, boolean fireEvent) {
    this.content = content;
    this.modificationStamp++;
  }

  @Override public com.intellij.openapi.fileTypes.FileType getFileType() { return fileType != null ? fileType : super.getFileType(); }
  @Override public String getName() { return name; }
  @Override public String getPath() { return "/" + name; }
  @Override public boolean isDirectory() { return false; }
  @Override public VirtualFile getParent() { return null; }
  /**
   * Always true here; the real file has a validity flag that can be cleared.
   */
  @Override public boolean isValid() { return true; }
  @Override public boolean isWritable() { return writable; }
  @Override public void setWritable(boolean writable) { this.writable = writable; }
  @Override public long getTimeStamp() { return 0; }
  @Override public long getModificationStamp() { return modificationStamp; }
  @Override public long getLength() { return contentsToByteArray().length; }
  @Override public VirtualFileSystem getFileSystem() { return MEMORY; }
  @Override public byte[] contentsToByteArray() { return content.toString().getBytes(getCharset()); }

  @Override
  public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) {
    return new ByteArrayOutputStream() {
      @Override
      public void close() {
        setContent(requestor, new String(toByteArray(), getCharset()), false);
        if (newModificationStamp >= 0) modificationStamp = newModificationStamp;
      }
    };
  }
}
