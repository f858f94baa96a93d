// Stand-in for the host Python plug-in's kinds of table-view commands.
package com.jetbrains.python.tables;

public enum TableCommandType {
  DF_INFO, SLICE, DF_DESCRIBE, VISUALIZATION_DATA, IMAGE_START_CHUNK_LOAD, IMAGE_CHUNK_LOAD
}
