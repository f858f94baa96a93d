// Stand-in for the host's saved state of a text editor; the stand-in host keeps no caret or scroll state.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;

public class TextEditorState implements FileEditorState {
  @Override public boolean canBeMergedWith(FileEditorState other, FileEditorStateLevel level) { return other instanceof TextEditorState; }
}
