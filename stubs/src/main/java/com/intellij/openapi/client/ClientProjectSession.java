// Stand-in for the host's ClientProjectSession: one client's session with a project.
package com.intellij.openapi.client;

public interface ClientProjectSession {
}
