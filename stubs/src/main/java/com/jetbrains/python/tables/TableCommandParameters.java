// Stand-in for the host Python plug-in's parameters of a table-view command.
package com.jetbrains.python.tables;

public interface TableCommandParameters {
}
