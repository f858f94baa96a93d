// Stand-in for the host's editor action manager: the handlers of editor actions by id.
package com.intellij.openapi.editor.actionSystem;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class EditorActionManager {
  private static final EditorActionManager INSTANCE = new EditorActionManager();
  private final Map<String, EditorActionHandler> handlers = new ConcurrentHashMap<>();

  public static EditorActionManager getInstance() { return INSTANCE; }

  public EditorActionHandler getActionHandler(String actionId) {
    EditorActionHandler handler = handlers.get(actionId);
    if (handler == null) throw new UnsupportedOperationException("stand-in host: no handler for editor action " + actionId);
    return handler;
  }

  private final Map<com.intellij.openapi.editor.Document, ReadonlyFragmentModificationHandler> readonlyHandlers = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
  public void setReadonlyFragmentModificationHandler(com.intellij.openapi.editor.Document document, ReadonlyFragmentModificationHandler handler) { readonlyHandlers.put(document, handler); }
  /**
   * A document with no handler set gives null in this stub, while the IntelliJ Platform falls back
   * to its global handler.
   */
  public ReadonlyFragmentModificationHandler getReadonlyFragmentModificationHandler(com.intellij.openapi.editor.Document document) { return readonlyHandlers.get(document); }
  public EditorActionHandler setActionHandler(String actionId, EditorActionHandler handler) { return handlers.put(actionId, handler); }
}
