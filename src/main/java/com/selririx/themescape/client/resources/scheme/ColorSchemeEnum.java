/*
 * Names the four colour schemes, one per scheme subinterface below.
 */
package com.selririx.themescape.client.resources.scheme;

public enum ColorSchemeEnum {
    HILLS, ISLANDS, ICE, GALAXIES
}
