// Stand-in for the host tables plug-in's command on a table (sorting, filtering, paging...).
package com.intellij.scientific.tables.api.command

interface TableCommand
