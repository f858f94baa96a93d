// Stand-in for the host's action button drawn in a diff viewer's gutter at an offset (e.g. "apply change").
package com.intellij.diff.util;

import com.intellij.diff.tools.util.KeyboardModifierListener;
import com.intellij.openapi.editor.Editor;

public abstract class DiffGutterOperation {
  protected final Editor myEditor;
  protected final int myOffset;

  protected DiffGutterOperation(Editor editor, int offset) { myEditor = editor; myOffset = offset; }

  public int getOffset() { return myOffset; }

  /** Makes the renderer of the button for the keyboard modifiers held. */
  public interface ModifiersRendererBuilder {
    Object createRenderer(boolean ctrlPressed, boolean shiftPressed, boolean altPressed);
  }

  public static class WithModifiers extends DiffGutterOperation {
    private final KeyboardModifierListener modifierProvider;
    private final ModifiersRendererBuilder rendererBuilder;

    public WithModifiers(Editor editor, int offset, KeyboardModifierListener modifierProvider, ModifiersRendererBuilder rendererBuilder) {
      super(editor, offset);
      this.modifierProvider = modifierProvider;
      this.rendererBuilder = rendererBuilder;
    }

    public Object createRenderer() {
      return rendererBuilder.createRenderer(modifierProvider.isCtrlPressed(), modifierProvider.isShiftPressed(), modifierProvider.isAltPressed());
    }
  }
}
