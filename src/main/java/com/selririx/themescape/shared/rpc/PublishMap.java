/*
 * Map action with no fields of its own, answered by PublishMapResult.
 */
package com.selririx.themescape.shared.rpc;

public class PublishMap extends AbstractMapAction<PublishMapResult> {
}
