// Stand-in for the host's saved state of a file editor (caret, scrolling, ...).
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
  FileEditorState INSTANCE = (otherState, level) -> true;

  boolean canBeMergedWith(FileEditorState otherState, FileEditorStateLevel level);
}
