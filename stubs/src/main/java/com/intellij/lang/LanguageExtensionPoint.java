// Stand-in for the host's language extension: an implementation class registered for one language id, created on first use.
package com.intellij.lang;

import com.intellij.util.KeyedLazyInstance;

/**
 * Makes the instance with the no-argument constructor through Class.forName, where the host loads
 * it through the declaring plug-in's class loader.
 */
public class LanguageExtensionPoint<T> implements KeyedLazyInstance<T> {
  public String language;
  public String implementationClass;
  private T instance;

  public LanguageExtensionPoint() {}

  public LanguageExtensionPoint(String language, String implementationClass) {
    this.language = language;
    this.implementationClass = implementationClass;
  }

  @Override
  public String getKey() { return language; }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized T getInstance() {
    if (instance == null) {
      try {
        instance = (T)Class.forName(implementationClass).getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + implementationClass, e);
      }
    }
    return instance;
  }
}
