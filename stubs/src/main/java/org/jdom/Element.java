// Stand-in for the host's XML element (its JDOM): a name, attributes and child elements.
package org.jdom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {
  private final String name;
  private final Map<String, Attribute> attributes = new LinkedHashMap<>();
  private final List<Element> children = new ArrayList<>();
  private String text = "";

  public Element(String name) { this.name = name; }

  public String getName() { return name; }
  public String getText() { return text; }
  public Element setText(String text) { this.text = text; return this; }

  public Attribute getAttribute(String name) { return attributes.get(name); }
  public String getAttributeValue(String name) { Attribute a = attributes.get(name); return a == null ? null : a.getValue(); }
  public Element setAttribute(String name, String value) { attributes.put(name, new Attribute(name, value)); return this; }
  public boolean removeAttribute(String name) { return attributes.remove(name) != null; }

  /**
   * Adds the child without tracking or checking a parent, unlike JDOM, which refuses an element
   * that already has one.
   */
  public Element addContent(Element child) { children.add(child); return this; }
  public List<Element> getChildren() { return children; }
  /**
   * Returns a snapshot that cannot be modified, unlike JDOM, whose list is live.
   */
  public List<Element> getChildren(String name) { return children.stream().filter(c -> c.name.equals(name)).toList(); }
  public Element getChild(String name) { return children.stream().filter(c -> c.name.equals(name)).findFirst().orElse(null); }
}
