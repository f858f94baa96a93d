// Stand-in for the host tables plug-in's texts a table data provider shows.
package com.intellij.scientific.tables.api

class DSTableText
