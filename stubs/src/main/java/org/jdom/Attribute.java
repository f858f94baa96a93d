// Stand-in for the host's XML attribute (its JDOM): a name and a value.
package org.jdom;

public class Attribute {
  private final String name;
  private final String value;

  public Attribute(String name, String value) { this.name = name; this.value = value; }

  public String getName() { return name; }
  public String getValue() { return value; }
}
