// Stand-in for the host tables plug-in's id of a table's data under its older package name.
package com.intellij.scientific.tables

typealias DataId = com.intellij.scientific.tables.api.DataId
