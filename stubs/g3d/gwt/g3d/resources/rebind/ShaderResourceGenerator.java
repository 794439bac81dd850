/*
 * Part of the gwt.g3d stand-in (no registry serves gwt.g3d), run by the GWT compiler: builds a
 * ShaderResource from its method's two @Source files, the vertex shader and the fragment shader,
 * whose text goes into the code.
 */
package gwt.g3d.resources.rebind;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.dev.util.Util;
import com.google.gwt.resources.ext.AbstractResourceGenerator;
import com.google.gwt.resources.ext.ResourceContext;
import com.google.gwt.resources.ext.ResourceGeneratorUtil;

import gwt.g3d.resources.client.ShaderResourcePrototype;

public class ShaderResourceGenerator extends AbstractResourceGenerator {

	@Override
	public String createAssignment(TreeLogger logger, ResourceContext context, JMethod method)
			throws UnableToCompleteException {
		java.net.URL[] sources = ResourceGeneratorUtil.findResources(logger, context, method);
		if (sources.length != 2) {
			logger.log(TreeLogger.ERROR, method.getName() + ": @Source needs a vertex and a fragment shader");
			throw new UnableToCompleteException();
		}
		return "new " + ShaderResourcePrototype.class.getName() + "(\"" + method.getName() + "\", \""
				+ Generator.escape(Util.readURLAsString(sources[0])) + "\", \""
				+ Generator.escape(Util.readURLAsString(sources[1])) + "\")";
	}
}
