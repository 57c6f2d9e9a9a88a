/*
 * Stand-in for Flutter's MessageCodec (host program, not rebuilt). The stand-in messenger passes
 * objects unencoded, so no codec member is called.
 */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
