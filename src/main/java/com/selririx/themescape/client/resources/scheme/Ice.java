/*
 * Ice scheme: inherits all ColorScheme keys, with its own values.
 */
package com.selririx.themescape.client.resources.scheme;

public interface Ice extends ColorScheme {
}
