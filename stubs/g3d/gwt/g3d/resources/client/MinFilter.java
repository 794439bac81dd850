/*
 * Stand-in for gwt.g3d's @MinFilter (no registry serves gwt.g3d): the minification filter of an
 * ExternalTexture2DResource's texture.
 */
package gwt.g3d.resources.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import gwt.g3d.client.gl2.enums.TextureMinFilter;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MinFilter {

	TextureMinFilter value();
}
