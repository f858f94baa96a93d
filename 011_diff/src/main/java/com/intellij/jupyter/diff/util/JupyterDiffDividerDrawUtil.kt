package com.intellij.jupyter.diff.util
