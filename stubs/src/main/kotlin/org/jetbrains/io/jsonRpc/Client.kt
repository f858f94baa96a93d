// Stand-in for the host's jsonRpc Client: one client connected to the IDE's built-in server, with its own user data.
package org.jetbrains.io.jsonRpc

import com.intellij.openapi.util.UserDataHolder

interface Client : UserDataHolder
