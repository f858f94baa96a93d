/*
 * Marker interface that ties notebook listeners to the Java EventListener type.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import java.util.EventListener

interface JupyterEventListener : EventListener
