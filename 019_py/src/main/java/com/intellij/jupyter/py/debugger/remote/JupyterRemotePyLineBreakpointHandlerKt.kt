package com.intellij.jupyter.py.debugger.remote
