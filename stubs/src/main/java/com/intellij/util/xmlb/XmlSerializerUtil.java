// Stand-in for the host's bean helpers of its XML serializer: copies public fields and bean properties.
package com.intellij.util.xmlb;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class XmlSerializerUtil {
  private XmlSerializerUtil() {}

  /**
   * Annotations are ignored here; the host copies only what its serializer would write, including
   * annotated private fields.
   */
  public static <T> void copyBean(T from, T to) {
    try {
      for (PropertyDescriptor p : Introspector.getBeanInfo(from.getClass(), Object.class).getPropertyDescriptors()) {
        if (p.getReadMethod() != null && p.getWriteMethod() != null) p.getWriteMethod().invoke(to, p.getReadMethod().invoke(from));
      }
      for (Class<?> c = from.getClass(); c != Object.class; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) f.set(to, f.get(from));
        }
      }
    }
    catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
      throw new IllegalStateException(e);
    }
  }
}
