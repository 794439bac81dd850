/*
 * Stand-in for gwt.g3d's @MagFilter (no registry serves gwt.g3d): the magification filter of an
 * ExternalTexture2DResource's texture.
 */
package gwt.g3d.resources.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import gwt.g3d.client.gl2.enums.TextureMagFilter;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MagFilter {

	TextureMagFilter value();
}
