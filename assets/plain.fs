// Placeholder fragment shader: the main texture tinted by the draw colour; with GS_MASK the mask
// texture gives the alpha
precision mediump float;
uniform sampler2D uni_Texture0;
#ifdef GS_MASK
uniform sampler2D uni_Texture1;
#endif
uniform vec4 uni_Color;
varying vec2 var_TexCoord;

void main() {
    gl_FragColor = texture2D(uni_Texture0, var_TexCoord) * uni_Color;
#ifdef GS_MASK
    gl_FragColor.a *= texture2D(uni_Texture1, var_TexCoord).r;
#endif
}
