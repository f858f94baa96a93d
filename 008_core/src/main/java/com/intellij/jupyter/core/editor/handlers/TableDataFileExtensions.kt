/*
 * Extension names of table data formats, written in lower case and without a leading dot.
 */
package com.intellij.jupyter.core.editor.handlers

object TableDataFileExtensions {

    const val CSV = "csv"

    const val TSV = "tsv"

    const val XLS = "xls"

    const val XLSX = "xlsx"

    const val XLSM = "xlsm"

    const val XLSB = "xlsb"

    const val ODF = "odf"

    const val ODS = "ods"

    const val ODT = "odt"

    const val JSON = "json"
}
