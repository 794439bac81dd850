// Fragment shader of WebGlGraphics: terrain in contour bands with lines, lighting, wireframe and
// the selection overlay; the picking pass; the sea; pins, particles and labels.
#extension GL_OES_standard_derivatives : enable
precision highp float;

uniform bool uTerrainMode;
uniform bool uPickMode;
uniform bool uParticleMode;
uniform bool uLineMode;
uniform bool uLabelMode;
uniform bool uWireframe;
uniform bool uContourLines;

uniform vec3 uLightPosition;
uniform vec3 uLightColor;
uniform vec3 uAmbientColor;
uniform vec4 uDiffuseColor;

uniform vec4 uContourFillColors[10];
uniform vec4 uContourLineColor;
uniform float uContourStep;
uniform float uContourLineWidth;
uniform float uBaseContourElevation;

uniform float uShowRect;
uniform float uShowCircle;
uniform float uInverseFill;
uniform vec3 uRectTopLeft;
uniform vec3 uRectBottomRight;
uniform vec3 uCirCenter;
uniform float uCirRadius;
uniform vec4 uFillColor;
uniform vec4 uStrokeColor;
uniform float uStrokeWidth;

uniform sampler2D uParticleSampler;
uniform sampler2D uLabelSampler;

varying vec3 vPosition;
varying vec3 vNormal;
varying vec2 vTextureCoord;
varying vec3 vBaricentric;

vec3 light(vec3 color) {
	vec3 toLight = normalize(uLightPosition - vPosition);
	return color * (uAmbientColor + uLightColor * max(dot(normalize(vNormal), toLight), 0.0));
}

// the selection overlay over a terrain colour: the fill outside an inverse-filled shape, the
// stroke along its edge
vec4 overlay(vec4 color) {
	float outside = 0.0, edge = 1e9;
	if (uShowRect > 0.5) {
		vec2 low = min(uRectTopLeft.xz, uRectBottomRight.xz), high = max(uRectTopLeft.xz, uRectBottomRight.xz);
		vec2 d = max(low - vPosition.xz, vPosition.xz - high);
		outside = max(d.x, d.y) > 0.0 ? 1.0 : 0.0;
		edge = abs(max(d.x, d.y));
	} else if (uShowCircle > 0.5) {
		float d = distance(vPosition.xz, uCirCenter.xz) - uCirRadius;
		outside = d > 0.0 ? 1.0 : 0.0;
		edge = abs(d);
	} else {
		return color;
	}
	if (uInverseFill > 0.5 || uShowCircle > 0.5) {
		color.rgb = mix(color.rgb, uFillColor.rgb, outside * uFillColor.a);
	}
	if (edge < uStrokeWidth) {
		color.rgb = mix(color.rgb, uStrokeColor.rgb, uStrokeColor.a);
	}
	return color;
}

vec4 terrain() {
	float level = (vPosition.y - uBaseContourElevation) / uContourStep;
	int band = int(clamp(floor(level), 0.0, 9.0));
	vec4 color;
	for (int i = 0; i < 10; i++) {
		// the array can only be indexed by a constant or a loop index here
		if (i == band) {
			color = uContourFillColors[i];
		}
	}
	color = vec4(light(color.rgb), 1.0);
	if (uContourLines) {
		float line = abs(fract(level - 0.5) - 0.5) / fwidth(level);
		color.rgb = mix(uContourLineColor.rgb, color.rgb, clamp(line / uContourLineWidth, 0.0, 1.0));
	}
	if (uWireframe) {
		vec3 edge = vBaricentric / fwidth(vBaricentric);
		color.rgb *= 0.5 + 0.5 * clamp(min(min(edge.x, edge.y), edge.z), 0.0, 1.0);
	}
	return overlay(color);
}

// the map position under the pixel, as 16-bit map coordinates (0..65535) counted from the far
// side, x in red (high byte) and blue (low byte), z in green and alpha
vec4 pick() {
	vec2 p = floor(clamp((1.0 + vPosition.xz / 10.0) * 0.5, 0.0, 1.0) * 65535.0 + 0.5);
	vec2 high = floor(p / 256.0);
	vec2 low = p - high * 256.0;
	return vec4(high.x, high.y, low.x, low.y) / 255.0;
}

void main() {
	if (uPickMode) {
		gl_FragColor = pick();
	} else if (uTerrainMode) {
		gl_FragColor = terrain();
	} else if (uParticleMode) {
		vec2 p = gl_PointCoord - 0.5;
		float r = length(p) * 2.0;
		if (r > 1.0) {
			discard;
		}
		vec4 color = r > 0.7 && uStrokeColor.a > 0.0 ? uStrokeColor : uFillColor;
		gl_FragColor = color * texture2D(uParticleSampler, gl_PointCoord);
	} else if (uLineMode) {
		gl_FragColor = uStrokeColor;
	} else if (uLabelMode) {
		gl_FragColor = texture2D(uLabelSampler, vTextureCoord);
	} else {
		gl_FragColor = vec4(light(uDiffuseColor.rgb), uDiffuseColor.a);
	}
}
