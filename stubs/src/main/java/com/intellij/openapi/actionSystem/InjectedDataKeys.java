// Stand-in for the host's data keys of the injected-language fragment under the caret.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.editor.Editor;

public final class InjectedDataKeys {
  public static final DataKey<Editor> EDITOR = DataKey.create("editor.injected");
}
