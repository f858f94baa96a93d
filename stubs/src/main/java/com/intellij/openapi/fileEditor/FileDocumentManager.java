// Stand-in for the host's file documents: one document per file, read from the file's text on first request.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDocumentManager {
  /**
   * Each document stays here as long as this manager lives, unlike the host, which may drop an
   * unchanged document once nothing else refers to it.
   */
  private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() { return ApplicationManager.getApplication().getService(com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl.class); }

  public Document getDocument(VirtualFile file) {
    if (file.isDirectory()) return null;
    return documents.computeIfAbsent(file, f -> {
      try {
        CharSequence text = new String(f.contentsToByteArray(), f.getCharset());
        com.intellij.openapi.fileEditor.impl.converter.FileTextConverter converter = com.intellij.openapi.fileEditor.impl.converter.FileTextConverter.find(f);
        // An in-memory file already holds the document's text; only stored files are converted.
        return new DocumentImpl(converter == null || f instanceof com.intellij.testFramework.LightVirtualFile ? text : converter.convertToLoadDocumentFromFile(text, f));
      }
      catch (IOException e) {
        return null;
      }
    });
  }

  /** The line separator the file's text uses ("\n" where it has none or no file is given). */
  public String getLineSeparator(VirtualFile file, com.intellij.openapi.project.Project project) {
    Document document = file == null ? null : getDocument(file);
    return document != null && document.getText().contains("\r\n") ? "\r\n" : "\n";
  }

  public VirtualFile getFile(Document document) {
    for (Map.Entry<VirtualFile, Document> entry : documents.entrySet()) {
      if (entry.getValue() == document) return entry.getKey();
    }
    return null;
  }

  private final Map<Document, Long> savedStamps = new ConcurrentHashMap<>();

  public Document getCachedDocument(VirtualFile file) { return documents.get(file); }
  /**
   * Always false in this stub, where each document holds its file's whole text, unlike the host,
   * which answers true for a partial preview of a very large file.
   */
  public boolean isPartialPreviewOfALargeFile(Document document) { return false; }
  public boolean isDocumentUnsaved(Document document) {
    Long saved = savedStamps.get(document);
    return saved != null ? saved != document.getModificationStamp() : document.getModificationStamp() != 0;
  }
  public boolean isFileModified(VirtualFile file) {
    Document document = documents.get(file);
    return document != null && isDocumentUnsaved(document);
  }
  public Document[] getUnsavedDocuments() { return documents.values().stream().filter(this::isDocumentUnsaved).toArray(Document[]::new); }

  /** Tells the listeners (FileDocumentManagerListener.TOPIC), then writes the document's text to its file. */
  public void saveDocument(Document document, boolean explicit) {
    VirtualFile file = getFile(document);
    if (file == null || !isDocumentUnsaved(document)) return;
    FileDocumentManagerListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC);
    publisher.beforeAnyDocumentSaving(document, explicit);
    publisher.beforeDocumentSaving(document);
    try (java.io.OutputStream out = file.getOutputStream(this)) {
      com.intellij.openapi.fileEditor.impl.converter.FileTextConverter converter = com.intellij.openapi.fileEditor.impl.converter.FileTextConverter.find(file);
      String text = converter == null ? document.getText() : converter.convertToSaveTextToFile(document.getText(), file);
      out.write(text.getBytes(file.getCharset()));
    }
    catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    savedStamps.put(document, document.getModificationStamp());
  }
  public void saveDocument(Document document) { saveDocument(document, true); }
  public void saveAllDocuments() {
    ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC).beforeAllDocumentsSaving();
    for (Document document : getUnsavedDocuments()) saveDocument(document, true);
  }
  public void saveDocuments(java.util.function.Predicate<? super Document> filter) {
    for (Document document : getUnsavedDocuments()) if (filter.test(document)) saveDocument(document, true);
  }
  /** Drops the document's changes: it is read again from its file. */
  public void reloadFromDisk(Document document) {
    // Publishes neither beforeFileContentReload nor fileContentReloaded to the listeners, unlike
    // the host, which tells them before and after it reloads the document from its file.
    VirtualFile file = getFile(document);
    if (file == null) return;
    try {
      document.setText(new String(file.contentsToByteArray(), file.getCharset()));
      savedStamps.put(document, document.getModificationStamp());
    }
    catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }
  public void reloadFiles(VirtualFile... files) {
    for (VirtualFile file : files) {
      Document document = documents.get(file);
      if (document != null) reloadFromDisk(document);
    }
  }
}
