/*
 * Part of the gwt.g3d stand-in (no registry serves gwt.g3d), run by the GWT compiler: builds an
 * ExternalTexture2DResource from its method's @Source image, which goes out with the compiled
 * module, and its @MagFilter and @MinFilter.
 */
package gwt.g3d.resources.rebind;

import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.resources.ext.AbstractResourceGenerator;
import com.google.gwt.resources.ext.ResourceContext;
import com.google.gwt.resources.ext.ResourceGeneratorUtil;

import gwt.g3d.resources.client.ExternalTexture2DResourcePrototype;
import gwt.g3d.resources.client.MagFilter;
import gwt.g3d.resources.client.MinFilter;

public class ExternalTexture2DResourceGenerator extends AbstractResourceGenerator {

	@Override
	public String createAssignment(TreeLogger logger, ResourceContext context, JMethod method)
			throws UnableToCompleteException {
		java.net.URL image = ResourceGeneratorUtil.findResources(logger, context, method)[0];
		MagFilter mag = method.getAnnotation(MagFilter.class);
		MinFilter min = method.getAnnotation(MinFilter.class);
		return "new " + ExternalTexture2DResourcePrototype.class.getName() + "(\"" + method.getName() + "\", "
				+ context.deploy(image, null, false) + ", "
				+ (mag == null ? "null" : mag.value().getDeclaringClass().getName() + "." + mag.value().name()) + ", "
				+ (min == null ? "null" : min.value().getDeclaringClass().getName() + "." + min.value().name()) + ")";
	}
}
