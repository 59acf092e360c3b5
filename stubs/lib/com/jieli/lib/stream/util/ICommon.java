/*
 * Replacement for the device client library's ICommon (com.jieli.lib.stream), written from its
 * callers: they only implement it, so it declares nothing.
 */
package com.jieli.lib.stream.util;

public interface ICommon {
}
