package com.intellij.jupyter.core.jupyter.connections.exceptions

/** This exception indicates that we should not notify user */
class JupyterIgnoreNotificationException : RuntimeException()
