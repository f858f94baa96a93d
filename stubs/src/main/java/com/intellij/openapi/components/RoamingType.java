// Stand-in for the host's roaming type: whether a stored state is shared between machines.
package com.intellij.openapi.components;

public enum RoamingType { DEFAULT, PER_OS, DISABLED }
