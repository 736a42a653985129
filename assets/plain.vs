// Placeholder vertex shader: position and texture coordinates through the model-view-projection matrix
attribute vec4 att_Position;
attribute vec2 att_TexCoord;
uniform mat4 uni_MatrixProjectionViewModel;
varying vec2 var_TexCoord;

void main() {
    var_TexCoord = att_TexCoord;
    gl_Position = uni_MatrixProjectionViewModel * att_Position;
}
