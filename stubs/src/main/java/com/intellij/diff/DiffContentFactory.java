// Stand-in for the host's factory of diff contents: a file or a document as one side of a diff.
package com.intellij.diff;

import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.contents.FileContent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class DiffContentFactory {
  private static final DiffContentFactory INSTANCE = new DiffContentFactory();

  public static DiffContentFactory getInstance() { return INSTANCE; }

  /** A file's document, with the file as both its own and its highlighting file. */
  public DiffContent create(Project project, VirtualFile file) {
    // A file with no document gives a null document here; the platform gives binary file content
    // instead.
    return new FileDocumentContent(FileDocumentManager.getInstance().getDocument(file), file);
  }

  public DocumentContent create(Project project, Document document, VirtualFile highlightFile) {
    return new DocumentContentImpl(document, highlightFile);
  }

  /** A text of the given type, in a document of its own (e.g. a file's revision). */
  public DocumentContent create(Project project, String text, FileType type) {
    return new TypedDocumentContent(new com.intellij.openapi.editor.impl.DocumentImpl(text), type);
  }

  public static class TypedDocumentContent extends DocumentContentImpl {
    private final FileType type;

    public TypedDocumentContent(Document document, FileType type) {
      super(document, null);
      this.type = type;
    }

    @Override public FileType getContentType() { return type; }
  }

  public static class DocumentContentImpl implements DocumentContent {
    private final Document document;
    private final VirtualFile highlightFile;

    public DocumentContentImpl(Document document, VirtualFile highlightFile) {
      this.document = document;
      this.highlightFile = highlightFile;
    }

    @Override public Document getDocument() { return document; }
    @Override public VirtualFile getHighlightFile() { return highlightFile; }
    @Override public FileType getContentType() { return highlightFile == null ? null : highlightFile.getFileType(); }
  }

  public static class FileDocumentContent extends DocumentContentImpl implements FileContent {
    public FileDocumentContent(Document document, VirtualFile file) { super(document, file); }

    @Override public VirtualFile getFile() { return getHighlightFile(); }
  }
}
