// Stand-in for the host's action manager: actions and groups declared in plugin.xml, by id.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.PluginRegistry;
import java.util.LinkedHashMap;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds every declared action on the first public call; an action made early through a reference
 * is found by its id when its own element is reached, so each id gets one instance.
 */
public class ActionManager {
  private static final ActionManager INSTANCE = new com.intellij.openapi.actionSystem.ex.ActionManagerEx();
  private final Map<String, AnAction> actions = new LinkedHashMap<>();
  private boolean loaded;

  public static ActionManager getInstance() { return INSTANCE; }

  /** The declared actions by id, so that an action whose constructor asks for one declared later gets it made first. */
  private final Map<String, Element> declared = new java.util.HashMap<>();

  private synchronized void load() {
    if (loaded) return;
    loaded = true;
    for (Element element : PluginRegistry.INSTANCE.getActionElements()) declare(element);
    for (Element element : PluginRegistry.INSTANCE.getActionElements()) register(element, null);
  }

  private void declare(Element element) {
    if (!element.getAttribute("id").isEmpty()) declared.putIfAbsent(element.getAttribute("id"), element);
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element e) declare(e);
    }
  }

  private void register(Element element, DefaultActionGroup parent) {
    String tag = element.getTagName();
    if (tag.equals("separator") && parent != null) parent.addSeparator();
    // a group's <reference ref="..."/> adds an action declared elsewhere, made first when it is not yet
    if (tag.equals("reference") && parent != null) {
      AnAction referenced = getActionDeclared(element.getAttribute("ref"));
      if (referenced != null) parent.add(referenced);
    }
    if (!tag.equals("action") && !tag.equals("group")) return;
    String id = element.getAttribute("id");
    if (!id.isEmpty() && actions.containsKey(id)) {
      if (parent != null) parent.add(actions.get(id));
      return;
    }
    String className = element.getAttribute("class");
    AnAction action;
    try {
      action = !className.isEmpty()
               ? (AnAction)PluginRegistry.INSTANCE.instantiate(Class.forName(className, true, ActionManager.class.getClassLoader()), java.util.List.of())
               : new DefaultActionGroup();
    }
    catch (ReflectiveOperationException e) {
      // As the host does, an action that can't be made is reported and left out; the others load.
      com.intellij.openapi.diagnostic.Logger.getInstance(ActionManager.class).error("Cannot create action " + id, e.getCause() != null ? e.getCause() : e);
      return;
    }
    String text = element.getAttribute("text");
    if (!text.isEmpty()) action.getTemplatePresentation().setText(text);
    if (element.getAttribute("popup").equals("true")) action.getTemplatePresentation().setPopupGroup(true);
    if (!id.isEmpty()) actions.put(id, action);
    if (parent != null) parent.add(action);
    if (action instanceof DefaultActionGroup group) {
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof Element e) register(e, group);
      }
    }
  }

  public synchronized AnAction getAction(String id) {
    load();
    return getActionDeclared(id);
  }

  private AnAction getActionDeclared(String id) {
    if (!actions.containsKey(id) && declared.containsKey(id)) register(declared.get(id), null);
    return actions.get(id);
  }

  public synchronized String getId(AnAction action) {
    load();
    for (Map.Entry<String, AnAction> entry : actions.entrySet()) {
      if (entry.getValue() == action) return entry.getKey();
    }
    return null;
  }

  /**
   * Replaces any action already under the id, where the host reports the duplicate id instead.
   */
  public synchronized void registerAction(String id, AnAction action) { load(); actions.put(id, action); }
  public synchronized void unregisterAction(String id) { load(); actions.remove(id); }

  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    return new com.intellij.openapi.actionSystem.impl.ActionToolbarImpl(place, group, horizontal);
  }

  /** Performs the action at once (on this thread) with the given context; the result completes when it has run. */
  public java.util.concurrent.CompletableFuture<Void> tryToExecute(AnAction action, java.awt.event.InputEvent inputEvent, java.awt.Component contextComponent,
                                                                   String place, boolean now) {
    // The now argument is ignored.
    AnActionEvent event = AnActionEvent.createFromAnAction(action, inputEvent, place == null ? "" : place, com.intellij.ide.DataManager.getInstance().getDataContext(contextComponent));
    action.update(event);
    if (event.getPresentation().isEnabled()) {
      ((com.intellij.openapi.actionSystem.ex.ActionManagerEx)this).setLastPreformedActionId(getId(action));
      action.actionPerformed(event);
    }
    return java.util.concurrent.CompletableFuture.completedFuture(null);
  }
}
