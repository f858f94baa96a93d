// Stand-in for the host's Lifetime: the span during which a remote model lives.
package com.jetbrains.rd.util.lifetime;

public class Lifetime {
}
