// Stand-in for the host's virtual file manager: the file systems by protocol (local, and those plugin.xml declares) and the VFS change topic.
package com.intellij.openapi.vfs;

import com.intellij.ide.plugins.PluginRegistry;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;
import java.util.List;

public class VirtualFileManager {
  public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("VFS changes", BulkFileListener.class);
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();

  public static VirtualFileManager getInstance() { return INSTANCE; }

  private final java.util.List<AsyncFileListener> asyncFileListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Keeps the listener until [parentDisposable] is disposed. */
  public void addAsyncFileListener(AsyncFileListener listener, com.intellij.openapi.Disposable parentDisposable) {
    asyncFileListeners.add(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> asyncFileListeners.remove(listener));
  }

  /** The listeners to ask before file system changes apply. */
  public java.util.List<AsyncFileListener> getAsyncFileListeners() { return asyncFileListeners; }

  public VirtualFileSystem getFileSystem(String protocol) {
    if ("file".equals(protocol)) return LocalFileSystem.getInstance();
    List<PluginRegistry.Declaration> declarations = PluginRegistry.INSTANCE.declarations("com.intellij.virtualFileSystem");
    List<Object> instances = PluginRegistry.INSTANCE.extensions("com.intellij.virtualFileSystem");
    for (PluginRegistry.Declaration declaration : declarations) {
      if (!protocol.equals(declaration.getAttributes().get("key"))) continue;
      for (Object instance : instances) {
        if (instance.getClass().getName().equals(declaration.getAttributes().get("implementationClass"))) return (VirtualFileSystem)instance;
      }
    }
    return null;
  }

  public VirtualFile findFileByNioPath(java.nio.file.Path path) { return LocalFileSystem.getInstance().findFileByNioFile(path); }

  public VirtualFile refreshAndFindFileByNioPath(java.nio.file.Path path) { return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path); }

  public VirtualFile findFileByUrl(String url) {
    int sep = url.indexOf("://");
    if (sep < 0) return null;
    VirtualFileSystem fs = getFileSystem(url.substring(0, sep));
    return fs == null ? null : fs.findFileByPath(url.substring(sep + 3));
  }
}
