/*
 * Keeps projection, view and view-model matrices, a color, nine vec4 arguments, three extra
 * matrices and blend, cull and depth-test modes on the Java side, and sends only the stale ones to
 * GL when drawArrays or drawElements calls checkStateApply. createProgram compiles and links
 * shader resources and caches each program's uniform locations under fixed names. setProgram
 * copies that cache into the active location fields and marks all state stale, so a newly bound
 * program receives everything. Matrix and viewport stacks save and restore transforms and
 * rectangles, and three stencil methods draw a mask and then clip to it. Most other public methods
 * pass their arguments straight to GLES20.
 */
package adapter;

import android.opengl.GLES20;

import core.Matrix;
import core.Program;
import core.Quaternion;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Holds GL state per instance, but the matrix stack declared below is static, so every instance
 * shares it.
 */
public final class AdaGL {
	/**
	 * Maps each program id made by createProgram to its uniform locations; entries leave only
	 * through deleteProgram. Each stored key is a fresh IntObj, so reusing locKey for lookups
	 * never alters a stored key.
	 */
	private HashMap<IntObj,Location> locationMap=new HashMap<IntObj,Location>();
	/**
	 * Single probe key, reset with setValue for each get or remove, so lookups create no new key
	 * objects.
	 */
	private IntObj locKey=new IntObj(0);
	/**
	 * Returned by getColor. Each call overwrites it, so a caller that keeps the array sees later
	 * colors.
	 */
	private float colorCopy[]=new float[4];
	
	/**
	 * Starts at -1, which setProgram never accepts as a target, so the first call with 0 or a real
	 * id always reaches glUseProgram.
	 */
	private int currentProgram=-1;
	/**
	 * Ids last passed to bindFramebuffer and bindTexture. Both start at 0 and record only calls
	 * made through this class, not bindings made directly on GLES20.
	 */
	private int lastFramebuffer=0;
	private int lastTexture=0;
	
	/**
	 * The view-model starts from the view (in loadIdentity and both projection helpers) and
	 * collects translate, rotate and scale. The model part alone is therefore the inverse view
	 * times this matrix.
	 */
	private Matrix matrixProjection=new Matrix();
	private Matrix matrixView=new Matrix();
	private Matrix matrixViewModel=new Matrix();
	
	/**
	 * Scratch buffer for one 4x4 matrix. Every upload fills it and sends it before the next fill.
	 */
	private float[] matrixArray=new float[16];
	
	/**
	 * False means the uniforms derived from that matrix are stale. Both start false, so the first
	 * checkStateApply uploads every matrix uniform the program has.
	 */
	private boolean matrixProjectionApply;
	private boolean matrixViewModelApply;
	/**
	 * Per-slot stale flags for argData and matData. setUniArg, setUniMat and setProgram clear
	 * them, and checkStateApply sets them again once sent.
	 */
	private boolean[] argApply=new boolean[MaxArgs];
	private boolean[] matApply=new boolean[MaxMats];
	private boolean colorApply;
	/**
	 * Nine vec4 arguments of four floats each, sent to uni_Arg0 through uni_Arg8.
	 */
	private float[][] argData=new float[MaxArgs][4];
	private Matrix[] matData=new Matrix[MaxMats];
	/**
	 * RGBA sent to uni_Color; setAlpha changes only the last element.
	 */
	private float[] color=new float[4];
	/**
	 * Pending-mode record: [0] change pending, [1] enable action (1 enable, -1 disable, 0 leave as
	 * is), [2] whether the mode-specific function must be set, [3] requested mode, [4] mode last
	 * applied. All zeros means disabled with nothing pending.
	 */
	private int[] blend=new int[5];
	/**
	 * Same five-slot layout as blend, for face culling.
	 */
	private int[] cull=new int[5];
	/**
	 * TestMode_Equal+2 is 5, which gives the depth test the same five-slot layout as blend and
	 * cull.
	 */
	private int[] test=new int[TestMode_Equal+2];
	
	/**
	 * Locations of the fixed-name uniforms in the current program, copied in by Location.restore.
	 * A value of -1 means the program lacks that uniform and its upload is skipped. They hold 0
	 * until the first setProgram with a program from createProgram.
	 */
	private int uni_MatrixProjectionViewModel;
	private int uni_MatrixProjectionView;
	private int uni_MatrixIViewModel;
	private int uni_MatrixViewModel;
	private int uni_MatrixProjection;
	private int uni_MatrixModel;
	private int uni_Color;
	
	/**
	 * Sampler locations; setProgram points sampler i at texture unit i.
	 */
	private int[] uni_Texture=new int[MaxTextures];
	private int[] uni_Arg=new int[MaxArgs];
	private int[] uni_Mat=new int[MaxMats];
	
	/**
	 * Static, so every AdaGL instance shares one 64-entry matrix stack; stackTop is the number of
	 * saved entries.
	 */
	private static int stackTop;
	private static Matrix[] matrixStack=new Matrix[64];

	/**
	 * Index 1 is the inverse of the view matrix and turns view-model back into model. setViewMatrix
	 * and both projection helpers refresh it.
	 */
	private Matrix[] transMatrix=new Matrix[]{new Matrix(),new Matrix()};
	/**
	 * Scratch result for matrix products. getModelMatrix returns this same object, so its content
	 * changes on the next upload or call.
	 */
	private Matrix outMatrix=new Matrix();
	
	/**
	 * Viewport stack of five ints per entry (x, y, w, h, changed), so 64 ints hold 12 entries;
	 * vpIndex is the next free slot.
	 */
	private int[] vpStack=new int[64];
	private int vpIndex;
	/**
	 * Current viewport rectangle. screenW and screenH also size the projections built by
	 * useOrthoProjection and usePerspectiveProjection.
	 */
	private int screenW,screenH;
	private int screenX,screenY;
	
	/**
	 * Slot counts. They size the name tables, the location and data arrays, and the loops in
	 * checkStateApply and setProgram.
	 */
	static public final int MaxTextures=4;
	static public final int MaxArgs=9;
	static public final int MaxMats=3;
	
	static public final boolean UseVertexArray=false;
	
	/**
	 * Uniform names looked up in every program. A shader receives a piece of state only if it
	 * declares a uniform with the matching name.
	 */
	static public final String UNI_MatrixProjectionViewModel="uni_MatrixProjectionViewModel";
	static public final String UNI_MatrixProjectionView="uni_MatrixProjectionView";
	static public final String UNI_MatrixIViewModel="uni_MatrixIViewModel";
	static public final String UNI_MatrixViewModel="uni_MatrixViewModel";
	static public final String UNI_MatrixProjection="uni_MatrixProjection";
	static public final String UNI_MatrixModel="uni_MatrixModel";
	static public final String UNI_Color="uni_Color";
	/**
	 * Filled with numbered names by the static block.
	 */
	static public final String[] UNI_Texture=new String[MaxTextures];
	static public final String[] UNI_Arg=new String[MaxArgs];
	static public final String[] UNI_Mat=new String[MaxMats];
	
	/**
	 * Mode values for setBlendMode, setCullMode and setTestMode. In each family 0 means disabled,
	 * and any value above 0 enables the feature.
	 */
	static public final int BlendMode_Diabled=0;
	static public final int BlendMode_Transparent=AdaGL.BlendMode_Diabled+1;
	static public final int BlendMode_Highlight=AdaGL.BlendMode_Transparent+1;
	static public final int BlendMode_LightMap=AdaGL.BlendMode_Highlight+1;
	static public final int CullMode_Diabled=0;
	static public final int CullMode_Front=AdaGL.CullMode_Diabled+1;
	static public final int CullMode_Back=AdaGL.CullMode_Front+1;
	static public final int TestMode_Diabled=0;
	static public final int TestMode_LEqual=AdaGL.TestMode_Diabled+1;
	static public final int TestMode_GEqual=AdaGL.TestMode_LEqual+1;
	static public final int TestMode_Equal=AdaGL.TestMode_GEqual+1;

	/**
	 * Each constant in this run equals the GLES20 constant whose name follows the AGL_ prefix.
	 */
	static public final int AGL_TRIANGLE_FAN=GLES20.GL_TRIANGLE_FAN;
	static public final int AGL_TRIANGLES=GLES20.GL_TRIANGLES;
	static public final int AGL_TRIANGLE_STRIP=GLES20.GL_TRIANGLE_STRIP;
	static public final int AGL_LINE_LOOP=GLES20.GL_LINE_LOOP;
	static public final int AGL_LINES=GLES20.GL_LINES;
	static public final int AGL_LINE_STRIP=GLES20.GL_LINE_STRIP;
	static public final int AGL_POINTS=GLES20.GL_POINTS;
	static public final int AGL_ACTIVE_ATTRIBUTES=GLES20.GL_ACTIVE_ATTRIBUTES;
	static public final int AGL_ACTIVE_ATTRIBUTE_MAX_LENGTH=GLES20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH;
	static public final int AGL_ACTIVE_TEXTURE=GLES20.GL_ACTIVE_TEXTURE;
	static public final int AGL_ACTIVE_UNIFORMS=GLES20.GL_ACTIVE_UNIFORMS;
	static public final int AGL_ACTIVE_UNIFORM_MAX_LENGTH=GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH;
	static public final int AGL_ALIASED_LINE_WIDTH_RANGE=GLES20.GL_ALIASED_LINE_WIDTH_RANGE;
	static public final int AGL_ALIASED_POINT_SIZE_RANGE=GLES20.GL_ALIASED_POINT_SIZE_RANGE;
	static public final int AGL_ALPHA=GLES20.GL_ALPHA;
	static public final int AGL_ALPHA_BITS=GLES20.GL_ALPHA_BITS;
	static public final int AGL_ALWAYS=GLES20.GL_ALWAYS;
	static public final int AGL_ARRAY_BUFFER=GLES20.GL_ARRAY_BUFFER;
	static public final int AGL_ARRAY_BUFFER_BINDING=GLES20.GL_ARRAY_BUFFER_BINDING;
	static public final int AGL_ATTACHED_SHADERS=GLES20.GL_ATTACHED_SHADERS;
	static public final int AGL_BACK=GLES20.GL_BACK;
	static public final int AGL_BLEND=GLES20.GL_BLEND;
	static public final int AGL_BLEND_COLOR=GLES20.GL_BLEND_COLOR;
	static public final int AGL_BLEND_DST_ALPHA=GLES20.GL_BLEND_DST_ALPHA;
	static public final int AGL_BLEND_DST_RGB=GLES20.GL_BLEND_DST_RGB;
	static public final int AGL_BLEND_EQUATION=GLES20.GL_BLEND_EQUATION;
	static public final int AGL_BLEND_EQUATION_ALPHA=GLES20.GL_BLEND_EQUATION_ALPHA;
	static public final int AGL_BLEND_EQUATION_RGB=GLES20.GL_BLEND_EQUATION_RGB;
	static public final int AGL_BLEND_SRC_ALPHA=GLES20.GL_BLEND_SRC_ALPHA;
	static public final int AGL_BLEND_SRC_RGB=GLES20.GL_BLEND_SRC_RGB;
	static public final int AGL_BLUE_BITS=GLES20.GL_BLUE_BITS;
	static public final int AGL_BOOL=GLES20.GL_BOOL;
	static public final int AGL_BOOL_VEC2=GLES20.GL_BOOL_VEC2;
	static public final int AGL_BOOL_VEC3=GLES20.GL_BOOL_VEC3;
	static public final int AGL_BOOL_VEC4=GLES20.GL_BOOL_VEC4;
	static public final int AGL_BUFFER_SIZE=GLES20.GL_BUFFER_SIZE;
	static public final int AGL_BUFFER_USAGE=GLES20.GL_BUFFER_USAGE;
	static public final int AGL_BYTE=GLES20.GL_BYTE;
	static public final int AGL_CCW=GLES20.GL_CCW;
	static public final int AGL_CLAMP_TO_EDGE=GLES20.GL_CLAMP_TO_EDGE;
	static public final int AGL_COLOR_ATTACHMENT0=GLES20.GL_COLOR_ATTACHMENT0;
	static public final int AGL_COLOR_BUFFER_BIT=GLES20.GL_COLOR_BUFFER_BIT;
	static public final int AGL_COLOR_CLEAR_VALUE=GLES20.GL_COLOR_CLEAR_VALUE;
	static public final int AGL_COLOR_WRITEMASK=GLES20.GL_COLOR_WRITEMASK;
	static public final int AGL_COMPILE_STATUS=GLES20.GL_COMPILE_STATUS;
	static public final int AGL_COMPRESSED_TEXTURE_FORMATS=GLES20.GL_COMPRESSED_TEXTURE_FORMATS;
	static public final int AGL_CONSTANT_ALPHA=GLES20.GL_CONSTANT_ALPHA;
	static public final int AGL_CONSTANT_COLOR=GLES20.GL_CONSTANT_COLOR;
	static public final int AGL_CULL_FACE=GLES20.GL_CULL_FACE;
	static public final int AGL_CULL_FACE_MODE=GLES20.GL_CULL_FACE_MODE;
	static public final int AGL_CURRENT_PROGRAM=GLES20.GL_CURRENT_PROGRAM;
	static public final int AGL_CURRENT_VERTEX_ATTRIB=GLES20.GL_CURRENT_VERTEX_ATTRIB;
	static public final int AGL_CW=GLES20.GL_CW;
	static public final int AGL_DECR=GLES20.GL_DECR;
	static public final int AGL_DECR_WRAP=GLES20.GL_DECR_WRAP;
	static public final int AGL_DELETE_STATUS=GLES20.GL_DELETE_STATUS;
	static public final int AGL_DEPTH_ATTACHMENT=GLES20.GL_DEPTH_ATTACHMENT;
	static public final int AGL_DEPTH_BITS=GLES20.GL_DEPTH_BITS;
	static public final int AGL_DEPTH_BUFFER_BIT=GLES20.GL_DEPTH_BUFFER_BIT;
	static public final int AGL_DEPTH_CLEAR_VALUE=GLES20.GL_DEPTH_CLEAR_VALUE;
	static public final int AGL_DEPTH_COMPONENT=GLES20.GL_DEPTH_COMPONENT;
	static public final int AGL_DEPTH_COMPONENT16=GLES20.GL_DEPTH_COMPONENT16;
	static public final int AGL_DEPTH_FUNC=GLES20.GL_DEPTH_FUNC;
	static public final int AGL_DEPTH_RANGE=GLES20.GL_DEPTH_RANGE;
	static public final int AGL_DEPTH_TEST=GLES20.GL_DEPTH_TEST;
	static public final int AGL_DEPTH_WRITEMASK=GLES20.GL_DEPTH_WRITEMASK;
	static public final int AGL_DITHER=GLES20.GL_DITHER;
	static public final int AGL_DONT_CARE=GLES20.GL_DONT_CARE;
	static public final int AGL_DST_ALPHA=GLES20.GL_DST_ALPHA;
	static public final int AGL_DST_COLOR=GLES20.GL_DST_COLOR;
	static public final int AGL_DYNAMIC_DRAW=GLES20.GL_DYNAMIC_DRAW;
	static public final int AGL_ELEMENT_ARRAY_BUFFER=GLES20.GL_ELEMENT_ARRAY_BUFFER;
	static public final int AGL_ELEMENT_ARRAY_BUFFER_BINDING=GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING;
	static public final int AGL_EQUAL=GLES20.GL_EQUAL;
	static public final int AGL_EXTENSIONS=GLES20.GL_EXTENSIONS;
	static public final int AGL_FALSE=GLES20.GL_FALSE;
	static public final int AGL_FASTEST=GLES20.GL_FASTEST;
	static public final int AGL_FIXED=GLES20.GL_FIXED;
	static public final int AGL_FLOAT=GLES20.GL_FLOAT;
	static public final int AGL_FLOAT_MAT2=GLES20.GL_FLOAT_MAT2;
	static public final int AGL_FLOAT_MAT3=GLES20.GL_FLOAT_MAT3;
	static public final int AGL_FLOAT_MAT4=GLES20.GL_FLOAT_MAT4;
	static public final int AGL_FLOAT_VEC2=GLES20.GL_FLOAT_VEC2;
	static public final int AGL_FLOAT_VEC3=GLES20.GL_FLOAT_VEC3;
	static public final int AGL_FLOAT_VEC4=GLES20.GL_FLOAT_VEC4;
	static public final int AGL_FRAGMENT_SHADER=GLES20.GL_FRAGMENT_SHADER;
	static public final int AGL_FRAMEBUFFER=GLES20.GL_FRAMEBUFFER;
	static public final int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME=GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME;
	static public final int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE=GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE;
	static public final int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE=GLES20.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE;
	static public final int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL=GLES20.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL;
	static public final int AGL_FRAMEBUFFER_BINDING=GLES20.GL_FRAMEBUFFER_BINDING;
	static public final int AGL_FRAMEBUFFER_COMPLETE=GLES20.GL_FRAMEBUFFER_COMPLETE;
	static public final int AGL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT=GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
	static public final int AGL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS=GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS;
	static public final int AGL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT=GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
	static public final int AGL_FRAMEBUFFER_UNSUPPORTED=GLES20.GL_FRAMEBUFFER_UNSUPPORTED;
	static public final int AGL_FRONT=GLES20.GL_FRONT;
	static public final int AGL_FRONT_AND_BACK=GLES20.GL_FRONT_AND_BACK;
	static public final int AGL_FRONT_FACE=GLES20.GL_FRONT_FACE;
	static public final int AGL_FUNC_ADD=GLES20.GL_FUNC_ADD;
	static public final int AGL_FUNC_SUBTRACT=GLES20.GL_FUNC_SUBTRACT;
	static public final int AGL_FUNC_REVERSE_SUBTRACT=GLES20.GL_FUNC_REVERSE_SUBTRACT;
	static public final int AGL_GENERATE_MIPMAP_HINT=GLES20.GL_GENERATE_MIPMAP_HINT;
	static public final int AGL_GEQUAL=GLES20.GL_GEQUAL;
	static public final int AGL_GREATER=GLES20.GL_GREATER;
	static public final int AGL_GREEN_BITS=GLES20.GL_GREEN_BITS;
	static public final int AGL_HIGH_FLOAT=GLES20.GL_HIGH_FLOAT;
	static public final int AGL_HIGH_INT=GLES20.GL_HIGH_INT;
	static public final int AGL_IMPLEMENTATION_COLOR_READ_FORMAT=GLES20.GL_IMPLEMENTATION_COLOR_READ_FORMAT;
	static public final int AGL_IMPLEMENTATION_COLOR_READ_TYPE=GLES20.GL_IMPLEMENTATION_COLOR_READ_TYPE;
	static public final int AGL_INCR=GLES20.GL_INCR;
	static public final int AGL_INCR_WRAP=GLES20.GL_INCR_WRAP;
	static public final int AGL_INFO_LOG_LENGTH=GLES20.GL_INFO_LOG_LENGTH;
	static public final int AGL_INT=GLES20.GL_INT;
	static public final int AGL_INT_VEC2=GLES20.GL_INT_VEC2;
	static public final int AGL_INT_VEC3=GLES20.GL_INT_VEC3;
	static public final int AGL_INT_VEC4=GLES20.GL_INT_VEC4;
	static public final int AGL_INVALID_ENUM=GLES20.GL_INVALID_ENUM;
	static public final int AGL_INVALID_FRAMEBUFFER_OPERATION=GLES20.GL_INVALID_FRAMEBUFFER_OPERATION;
	static public final int AGL_INVALID_OPERATION=GLES20.GL_INVALID_OPERATION;
	static public final int AGL_INVALID_VALUE=GLES20.GL_INVALID_VALUE;
	static public final int AGL_INVERT=GLES20.GL_INVERT;
	static public final int AGL_KEEP=GLES20.GL_KEEP;
	static public final int AGL_LEQUAL=GLES20.GL_LEQUAL;
	static public final int AGL_LESS=GLES20.GL_LESS;
	static public final int AGL_LINEAR=GLES20.GL_LINEAR;
	static public final int AGL_LINEAR_MIPMAP_LINEAR=GLES20.GL_LINEAR_MIPMAP_LINEAR;
	static public final int AGL_LINEAR_MIPMAP_NEAREST=GLES20.GL_LINEAR_MIPMAP_NEAREST;
	static public final int AGL_LINE_WIDTH=GLES20.GL_LINE_WIDTH;
	static public final int AGL_LINK_STATUS=GLES20.GL_LINK_STATUS;
	static public final int AGL_LOW_FLOAT=GLES20.GL_LOW_FLOAT;
	static public final int AGL_LOW_INT=GLES20.GL_LOW_INT;
	static public final int AGL_LUMINANCE=GLES20.GL_LUMINANCE;
	static public final int AGL_LUMINANCE_ALPHA=GLES20.GL_LUMINANCE_ALPHA;
	static public final int AGL_MAX_COMBINED_TEXTURE_IMAGE_UNITS=GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS;
	static public final int AGL_MAX_CUBE_MAP_TEXTURE_SIZE=GLES20.GL_MAX_CUBE_MAP_TEXTURE_SIZE;
	static public final int AGL_MAX_FRAGMENT_UNIFORM_VECTORS=GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS;
	static public final int AGL_MAX_RENDERBUFFER_SIZE=GLES20.GL_MAX_RENDERBUFFER_SIZE;
	static public final int AGL_MAX_TEXTURE_IMAGE_UNITS=GLES20.GL_MAX_TEXTURE_IMAGE_UNITS;
	static public final int AGL_MAX_TEXTURE_SIZE=GLES20.GL_MAX_TEXTURE_SIZE;
	static public final int AGL_MAX_VARYING_VECTORS=GLES20.GL_MAX_VARYING_VECTORS;
	static public final int AGL_MAX_VERTEX_ATTRIBS=GLES20.GL_MAX_VERTEX_ATTRIBS;
	static public final int AGL_MAX_VERTEX_TEXTURE_IMAGE_UNITS=GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS;
	static public final int AGL_MAX_VERTEX_UNIFORM_VECTORS=GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS;
	static public final int AGL_MAX_VIEWPORT_DIMS=GLES20.GL_MAX_VIEWPORT_DIMS;
	static public final int AGL_MEDIUM_FLOAT=GLES20.GL_MEDIUM_FLOAT;
	static public final int AGL_MEDIUM_INT=GLES20.GL_MEDIUM_INT;
	static public final int AGL_MIRRORED_REPEAT=GLES20.GL_MIRRORED_REPEAT;
	static public final int AGL_NEAREST=GLES20.GL_NEAREST;
	static public final int AGL_NEAREST_MIPMAP_LINEAR=GLES20.GL_NEAREST_MIPMAP_LINEAR;
	static public final int AGL_NEAREST_MIPMAP_NEAREST=GLES20.GL_NEAREST_MIPMAP_NEAREST;
	static public final int AGL_NEVER=GLES20.GL_NEVER;
	static public final int AGL_NICEST=GLES20.GL_NICEST;
	static public final int AGL_NONE=GLES20.GL_NONE;
	static public final int AGL_NOTEQUAL=GLES20.GL_NOTEQUAL;
	static public final int AGL_NO_ERROR=GLES20.GL_NO_ERROR;
	static public final int AGL_NUM_COMPRESSED_TEXTURE_FORMATS=GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS;
	static public final int AGL_NUM_SHADER_BINARY_FORMATS=GLES20.GL_NUM_SHADER_BINARY_FORMATS;
	static public final int AGL_ONE=GLES20.GL_ONE;
	static public final int AGL_ONE_MINUS_CONSTANT_ALPHA=GLES20.GL_ONE_MINUS_CONSTANT_ALPHA;
	static public final int AGL_ONE_MINUS_CONSTANT_COLOR=GLES20.GL_ONE_MINUS_CONSTANT_COLOR;
	static public final int AGL_ONE_MINUS_DST_ALPHA=GLES20.GL_ONE_MINUS_DST_ALPHA;
	static public final int AGL_ONE_MINUS_DST_COLOR=GLES20.GL_ONE_MINUS_DST_COLOR;
	static public final int AGL_ONE_MINUS_SRC_ALPHA=GLES20.GL_ONE_MINUS_SRC_ALPHA;
	static public final int AGL_ONE_MINUS_SRC_COLOR=GLES20.GL_ONE_MINUS_SRC_COLOR;
	static public final int AGL_OUT_OF_MEMORY=GLES20.GL_OUT_OF_MEMORY;
	static public final int AGL_PACK_ALIGNMENT=GLES20.GL_PACK_ALIGNMENT;
	static public final int AGL_POLYGON_OFFSET_FACTOR=GLES20.GL_POLYGON_OFFSET_FACTOR;
	static public final int AGL_POLYGON_OFFSET_FILL=GLES20.GL_POLYGON_OFFSET_FILL;
	static public final int AGL_POLYGON_OFFSET_UNITS=GLES20.GL_POLYGON_OFFSET_UNITS;
	static public final int AGL_RED_BITS=GLES20.GL_RED_BITS;
	static public final int AGL_RENDERBUFFER=GLES20.GL_RENDERBUFFER;
	static public final int AGL_RENDERBUFFER_ALPHA_SIZE=GLES20.GL_RENDERBUFFER_ALPHA_SIZE;
	static public final int AGL_RENDERBUFFER_BINDING=GLES20.GL_RENDERBUFFER_BINDING;
	static public final int AGL_RENDERBUFFER_BLUE_SIZE=GLES20.GL_RENDERBUFFER_BLUE_SIZE;
	static public final int AGL_RENDERBUFFER_DEPTH_SIZE=GLES20.GL_RENDERBUFFER_DEPTH_SIZE;
	static public final int AGL_RENDERBUFFER_GREEN_SIZE=GLES20.GL_RENDERBUFFER_GREEN_SIZE;
	static public final int AGL_RENDERBUFFER_HEIGHT=GLES20.GL_RENDERBUFFER_HEIGHT;
	static public final int AGL_RENDERBUFFER_INTERNAL_FORMAT=GLES20.GL_RENDERBUFFER_INTERNAL_FORMAT;
	static public final int AGL_RENDERBUFFER_RED_SIZE=GLES20.GL_RENDERBUFFER_RED_SIZE;
	static public final int AGL_RENDERBUFFER_STENCIL_SIZE=GLES20.GL_RENDERBUFFER_STENCIL_SIZE;
	static public final int AGL_RENDERBUFFER_WIDTH=GLES20.GL_RENDERBUFFER_WIDTH;
	static public final int AGL_RENDERER=GLES20.GL_RENDERER;
	static public final int AGL_REPEAT=GLES20.GL_REPEAT;
	static public final int AGL_REPLACE=GLES20.GL_REPLACE;
	static public final int AGL_RGB=GLES20.GL_RGB;
	static public final int AGL_RGB565=GLES20.GL_RGB565;
	static public final int AGL_RGB5_A1=GLES20.GL_RGB5_A1;
	static public final int AGL_RGBA=GLES20.GL_RGBA;
	static public final int AGL_RGBA4=GLES20.GL_RGBA4;
	static public final int AGL_SAMPLER_2D=GLES20.GL_SAMPLER_2D;
	static public final int AGL_SAMPLER_CUBE=GLES20.GL_SAMPLER_CUBE;
	static public final int AGL_SAMPLES=GLES20.GL_SAMPLES;
	static public final int AGL_SAMPLE_ALPHA_TO_COVERAGE=GLES20.GL_SAMPLE_ALPHA_TO_COVERAGE;
	static public final int AGL_SAMPLE_BUFFERS=GLES20.GL_SAMPLE_BUFFERS;
	static public final int AGL_SAMPLE_COVERAGE=GLES20.GL_SAMPLE_COVERAGE;
	static public final int AGL_SAMPLE_COVERAGE_INVERT=GLES20.GL_SAMPLE_COVERAGE_INVERT;
	static public final int AGL_SAMPLE_COVERAGE_VALUE=GLES20.GL_SAMPLE_COVERAGE_VALUE;
	static public final int AGL_SCISSOR_BOX=GLES20.GL_SCISSOR_BOX;
	static public final int AGL_SCISSOR_TEST=GLES20.GL_SCISSOR_TEST;
	static public final int AGL_SHADER_BINARY_FORMATS=GLES20.GL_SHADER_BINARY_FORMATS;
	static public final int AGL_SHADER_COMPILER=GLES20.GL_SHADER_COMPILER;
	static public final int AGL_SHADER_SOURCE_LENGTH=GLES20.GL_SHADER_SOURCE_LENGTH;
	static public final int AGL_SHADER_TYPE=GLES20.GL_SHADER_TYPE;
	static public final int AGL_SHADING_LANGUAGE_VERSION=GLES20.GL_SHADING_LANGUAGE_VERSION;
	static public final int AGL_SHORT=GLES20.GL_SHORT;
	static public final int AGL_SRC_ALPHA=GLES20.GL_SRC_ALPHA;
	static public final int AGL_SRC_ALPHA_SATURATE=GLES20.GL_SRC_ALPHA_SATURATE;
	static public final int AGL_SRC_COLOR=GLES20.GL_SRC_COLOR;
	static public final int AGL_STATIC_DRAW=GLES20.GL_STATIC_DRAW;
	static public final int AGL_STENCIL_ATTACHMENT=GLES20.GL_STENCIL_ATTACHMENT;
	static public final int AGL_STENCIL_BACK_FAIL=GLES20.GL_STENCIL_BACK_FAIL;
	static public final int AGL_STENCIL_BACK_FUNC=GLES20.GL_STENCIL_BACK_FUNC;
	static public final int AGL_STENCIL_BACK_PASS_DEPTH_FAIL=GLES20.GL_STENCIL_BACK_PASS_DEPTH_FAIL;
	static public final int AGL_STENCIL_BACK_PASS_DEPTH_PASS=GLES20.GL_STENCIL_BACK_PASS_DEPTH_PASS;
	static public final int AGL_STENCIL_BACK_REF=GLES20.GL_STENCIL_BACK_REF;
	static public final int AGL_STENCIL_BACK_VALUE_MASK=GLES20.GL_STENCIL_BACK_VALUE_MASK;
	static public final int AGL_STENCIL_BACK_WRITEMASK=GLES20.GL_STENCIL_BACK_WRITEMASK;
	static public final int AGL_STENCIL_BITS=GLES20.GL_STENCIL_BITS;
	static public final int AGL_STENCIL_BUFFER_BIT=GLES20.GL_STENCIL_BUFFER_BIT;
	static public final int AGL_STENCIL_CLEAR_VALUE=GLES20.GL_STENCIL_CLEAR_VALUE;
	static public final int AGL_STENCIL_FAIL=GLES20.GL_STENCIL_FAIL;
	static public final int AGL_STENCIL_FUNC=GLES20.GL_STENCIL_FUNC;
	static public final int AGL_STENCIL_INDEX=GLES20.GL_STENCIL_INDEX;
	static public final int AGL_STENCIL_INDEX8=GLES20.GL_STENCIL_INDEX8;
	static public final int AGL_STENCIL_PASS_DEPTH_FAIL=GLES20.GL_STENCIL_PASS_DEPTH_FAIL;
	static public final int AGL_STENCIL_PASS_DEPTH_PASS=GLES20.GL_STENCIL_PASS_DEPTH_PASS;
	static public final int AGL_STENCIL_REF=GLES20.GL_STENCIL_REF;
	static public final int AGL_STENCIL_TEST=GLES20.GL_STENCIL_TEST;
	static public final int AGL_STENCIL_VALUE_MASK=GLES20.GL_STENCIL_VALUE_MASK;
	static public final int AGL_STENCIL_WRITEMASK=GLES20.GL_STENCIL_WRITEMASK;
	static public final int AGL_STREAM_DRAW=GLES20.GL_STREAM_DRAW;
	static public final int AGL_SUBPIXEL_BITS=GLES20.GL_SUBPIXEL_BITS;
	static public final int AGL_TEXTURE=GLES20.GL_TEXTURE;
	static public final int AGL_TEXTURE0=GLES20.GL_TEXTURE0;
	static public final int AGL_TEXTURE1=GLES20.GL_TEXTURE1;
	static public final int AGL_TEXTURE10=GLES20.GL_TEXTURE10;
	static public final int AGL_TEXTURE11=GLES20.GL_TEXTURE11;
	static public final int AGL_TEXTURE12=GLES20.GL_TEXTURE12;
	static public final int AGL_TEXTURE13=GLES20.GL_TEXTURE13;
	static public final int AGL_TEXTURE14=GLES20.GL_TEXTURE14;
	static public final int AGL_TEXTURE15=GLES20.GL_TEXTURE15;
	static public final int AGL_TEXTURE16=GLES20.GL_TEXTURE16;
	static public final int AGL_TEXTURE17=GLES20.GL_TEXTURE17;
	static public final int AGL_TEXTURE18=GLES20.GL_TEXTURE18;
	static public final int AGL_TEXTURE19=GLES20.GL_TEXTURE19;
	static public final int AGL_TEXTURE2=GLES20.GL_TEXTURE2;
	static public final int AGL_TEXTURE20=GLES20.GL_TEXTURE20;
	static public final int AGL_TEXTURE21=GLES20.GL_TEXTURE21;
	static public final int AGL_TEXTURE22=GLES20.GL_TEXTURE22;
	static public final int AGL_TEXTURE23=GLES20.GL_TEXTURE23;
	static public final int AGL_TEXTURE24=GLES20.GL_TEXTURE24;
	static public final int AGL_TEXTURE25=GLES20.GL_TEXTURE25;
	static public final int AGL_TEXTURE26=GLES20.GL_TEXTURE26;
	static public final int AGL_TEXTURE27=GLES20.GL_TEXTURE27;
	static public final int AGL_TEXTURE28=GLES20.GL_TEXTURE28;
	static public final int AGL_TEXTURE29=GLES20.GL_TEXTURE29;
	static public final int AGL_TEXTURE3=GLES20.GL_TEXTURE3;
	static public final int AGL_TEXTURE30=GLES20.GL_TEXTURE30;
	static public final int AGL_TEXTURE31=GLES20.GL_TEXTURE31;
	static public final int AGL_TEXTURE4=GLES20.GL_TEXTURE4;
	static public final int AGL_TEXTURE5=GLES20.GL_TEXTURE5;
	static public final int AGL_TEXTURE6=GLES20.GL_TEXTURE6;
	static public final int AGL_TEXTURE7=GLES20.GL_TEXTURE7;
	static public final int AGL_TEXTURE8=GLES20.GL_TEXTURE8;
	static public final int AGL_TEXTURE9=GLES20.GL_TEXTURE9;
	static public final int AGL_TEXTURE_2D=GLES20.GL_TEXTURE_2D;
	static public final int AGL_TEXTURE_BINDING_2D=GLES20.GL_TEXTURE_BINDING_2D;
	static public final int AGL_TEXTURE_BINDING_CUBE_MAP=GLES20.GL_TEXTURE_BINDING_CUBE_MAP;
	static public final int AGL_TEXTURE_CUBE_MAP=GLES20.GL_TEXTURE_CUBE_MAP;
	static public final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_X=GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X;
	static public final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Y=GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y;
	static public final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Z=GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z;
	static public final int AGL_TEXTURE_CUBE_MAP_POSITIVE_X=GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X;
	static public final int AGL_TEXTURE_CUBE_MAP_POSITIVE_Y=GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y;
	static public final int AGL_TEXTURE_CUBE_MAP_POSITIVE_Z=GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z;
	static public final int AGL_TEXTURE_MAG_FILTER=GLES20.GL_TEXTURE_MAG_FILTER;
	static public final int AGL_TEXTURE_MIN_FILTER=GLES20.GL_TEXTURE_MIN_FILTER;
	static public final int AGL_TEXTURE_WRAP_S=GLES20.GL_TEXTURE_WRAP_S;
	static public final int AGL_TEXTURE_WRAP_T=GLES20.GL_TEXTURE_WRAP_T;
	static public final int AGL_TRUE=GLES20.GL_TRUE;
	static public final int AGL_UNPACK_ALIGNMENT=GLES20.GL_UNPACK_ALIGNMENT;
	static public final int AGL_UNSIGNED_BYTE=GLES20.GL_UNSIGNED_BYTE;
	static public final int AGL_UNSIGNED_INT=GLES20.GL_UNSIGNED_INT;
	static public final int AGL_UNSIGNED_SHORT=GLES20.GL_UNSIGNED_SHORT;
	static public final int AGL_UNSIGNED_SHORT_4_4_4_4=GLES20.GL_UNSIGNED_SHORT_4_4_4_4;
	static public final int AGL_UNSIGNED_SHORT_5_5_5_1=GLES20.GL_UNSIGNED_SHORT_5_5_5_1;
	static public final int AGL_UNSIGNED_SHORT_5_6_5=GLES20.GL_UNSIGNED_SHORT_5_6_5;
	static public final int AGL_VALIDATE_STATUS=GLES20.GL_VALIDATE_STATUS;
	static public final int AGL_VENDOR=GLES20.GL_VENDOR;
	static public final int AGL_VERSION=GLES20.GL_VERSION;
	static public final int AGL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING=GLES20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING;
	static public final int AGL_VERTEX_ATTRIB_ARRAY_ENABLED=GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED;
	static public final int AGL_VERTEX_ATTRIB_ARRAY_NORMALIZED=GLES20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED;
	static public final int AGL_VERTEX_ATTRIB_ARRAY_POINTER=GLES20.GL_VERTEX_ATTRIB_ARRAY_POINTER;
	static public final int AGL_VERTEX_ATTRIB_ARRAY_SIZE=GLES20.GL_VERTEX_ATTRIB_ARRAY_SIZE;
	static public final int AGL_VERTEX_ATTRIB_ARRAY_STRIDE=GLES20.GL_VERTEX_ATTRIB_ARRAY_STRIDE;
	static public final int AGL_VERTEX_ATTRIB_ARRAY_TYPE=GLES20.GL_VERTEX_ATTRIB_ARRAY_TYPE;
	static public final int AGL_VERTEX_SHADER=GLES20.GL_VERTEX_SHADER;
	static public final int AGL_VIEWPORT=GLES20.GL_VIEWPORT;
	static public final int AGL_ZERO=GLES20.GL_ZERO;
	
	/**
	 * Suffixed names reuse the matching core value where one is defined above; the others are
	 * given as literal values.
	 */
	static public final int AGL_RENDERBUFFER_OES=AdaGL.AGL_RENDERBUFFER;
	static public final int AGL_RENDERBUFFER_BINDING_OES=AdaGL.AGL_RENDERBUFFER_BINDING;
	static public final int AGL_RENDERBUFFER_RED_SIZE_OES=AdaGL.AGL_RENDERBUFFER_RED_SIZE;
	static public final int AGL_RENDERBUFFER_BLUE_SIZE_OES=AdaGL.AGL_RENDERBUFFER_BLUE_SIZE;
	static public final int AGL_RENDERBUFFER_GREEN_SIZE_OES=AdaGL.AGL_RENDERBUFFER_GREEN_SIZE;
	static public final int AGL_RENDERBUFFER_ALPHA_SIZE_OES=AdaGL.AGL_RENDERBUFFER_ALPHA_SIZE;
	static public final int AGL_RENDERBUFFER_DEPTH_SIZE_OES=AdaGL.AGL_RENDERBUFFER_DEPTH_SIZE;
	static public final int AGL_RENDERBUFFER_STENCIL_SIZE_OES=AdaGL.AGL_RENDERBUFFER_STENCIL_SIZE;
	static public final int AGL_RENDERBUFFER_WIDTH_OES=AdaGL.AGL_RENDERBUFFER_WIDTH;
	static public final int AGL_RENDERBUFFER_HEIGHT_OES=AdaGL.AGL_RENDERBUFFER_HEIGHT;
	static public final int AGL_RENDERBUFFER_INTERNAL_FORMAT_OES=AdaGL.AGL_RENDERBUFFER_INTERNAL_FORMAT;
	static public final int AGL_FRAMEBUFFER_OES=AdaGL.AGL_FRAMEBUFFER;
	static public final int AGL_FRAMEBUFFER_BINDING_OES=AdaGL.AGL_FRAMEBUFFER_BINDING;
	static public final int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE_OES=GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE;
	static public final int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME_OES=GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME;
	static public final int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL_OES=GLES20.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL;
	static public final int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE_OES=GLES20.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE;
	static public final int AGL_COLOR_ATTACHMENT0_OES=AdaGL.AGL_COLOR_ATTACHMENT0;
	static public final int AGL_DEPTH_ATTACHMENT_OES=AdaGL.AGL_DEPTH_ATTACHMENT;
	static public final int AGL_STENCIL_ATTACHMENT_OES=AdaGL.AGL_STENCIL_ATTACHMENT;
	static public final int AGL_FRAMEBUFFER_COMPLETE_OES=AdaGL.AGL_FRAMEBUFFER_COMPLETE;
	static public final int AGL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_OES=AdaGL.AGL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
	static public final int AGL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_OES=AdaGL.AGL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
	static public final int AGL_FRAMEBUFFER_INCOMPLETE_FORMATS_OES=0x8CDA;
	static public final int AGL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_OES=AdaGL.AGL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS;
	static public final int AGL_FRAMEBUFFER_UNSUPPORTED_OES=AdaGL.AGL_FRAMEBUFFER_UNSUPPORTED;
	static public final int AGL_INVALID_FRAMEBUFFER_OPERATION_OES=AdaGL.AGL_INVALID_FRAMEBUFFER_OPERATION;
	static public final int AGL_MAX_RENDERBUFFER_SIZE_OES=AdaGL.AGL_MAX_RENDERBUFFER_SIZE;
	static public final int AGL_DEPTH_COMPONENT16_OES=AdaGL.AGL_DEPTH_COMPONENT16;
	static public final int AGL_DEPTH_COMPONENT24_OES=0x81A6;
	static public final int AGL_DEPTH_COMPONENT32_OES=0x81A7;
	static public final int AGL_RGBA4_OES=AdaGL.AGL_RGBA4;
	static public final int AGL_RGB5_A1_OES=AdaGL.AGL_RGB5_A1;
	static public final int AGL_RGB565_OES=AdaGL.AGL_RGB565;
	static public final int AGL_STENCIL_INDEX8_OES=AdaGL.AGL_STENCIL_INDEX8;
	static public final int AGL_STENCIL_INDEX1_OES=0x8D46;
	static public final int AGL_STENCIL_INDEX4_OES=0x8D47;
	static public final int AGL_BLEND_EQUATION_ALPHA_OES=AdaGL.AGL_BLEND_EQUATION_ALPHA;
	static public final int AGL_BLEND_EQUATION_OES=AdaGL.AGL_BLEND_EQUATION;
	static public final int AGL_BLEND_EQUATION_RGB_OES=AdaGL.AGL_BLEND_EQUATION_RGB;
	static public final int AGL_BLEND_DST_ALPHA_OES=AdaGL.AGL_BLEND_DST_ALPHA;
	static public final int AGL_BLEND_DST_RGB_OES=AdaGL.AGL_BLEND_DST_RGB;
	static public final int AGL_BLEND_SRC_ALPHA_OES=AdaGL.AGL_BLEND_SRC_ALPHA;
	static public final int AGL_BLEND_SRC_RGB_OES=AdaGL.AGL_BLEND_SRC_RGB;
	static public final int AGL_INCR_WRAP_OES=AdaGL.AGL_INCR_WRAP;
	static public final int AGL_DECR_WRAP_OES=AdaGL.AGL_DECR_WRAP;
	static public final int AGL_NONE_OES=AdaGL.AGL_NONE;
	static public final int AGL_FUNC_ADD_OES=AdaGL.AGL_FUNC_ADD;
	static public final int AGL_FUNC_SUBTRACT_OES=AdaGL.AGL_FUNC_SUBTRACT;
	static public final int AGL_FUNC_REVERSE_SUBTRACT_OES=AdaGL.AGL_FUNC_REVERSE_SUBTRACT;
	static public final int AGL_FIXED_OES=AdaGL.AGL_FIXED;
	static public final int AGL_MIRRORED_REPEAT_OES=AdaGL.AGL_MIRRORED_REPEAT;
	static public final int AGL_DEPTH_STENCIL_OES=0x84F9;
	static public final int AGL_UNSIGNED_INT_24_8_OES=0x84FA;
	static public final int AGL_WRITE_ONLY_OES=0x88B9;
	static public final int AGL_BGRA=0x80E1;
	static public final int AGL_MAX_TEXTURE_MAX_ANISOTROPY_EXT=0x84FF;
	static public final int AGL_TEXTURE_MAX_ANISOTROPY_EXT=0x84FE;
	static public final int AGL_3DC_X_AMD=0x87F9;
	static public final int AGL_3DC_XY_AMD=0x87FA;
	static public final int AGL_ATC_RGB_AMD=0x8C92;
	static public final int AGL_ATC_RGBA_EXPLICIT_ALPHA_AMD=0x8C93;
	static public final int AGL_ATC_RGBA_INTERPOLATED_ALPHA_AMD=0x87EE;
	static public final int AGL_DEPTH24_STENCIL8_OES=0x88F0;
	static public final int AGL_ETC1_RGB8_OES=0x8D64;
	static public final int AGL_RGB8_OES=0x8051;
	static public final int AGL_RGBA8_OES=0x8058;
	static public final int AGL_BUFFER_ACCESS_OES=0x88BB;
	static public final int AGL_BUFFER_MAPPED_OES=0x88BC;
	static public final int AGL_BUFFER_MAP_POINTER_OES=0x88BD;
	static public final int AGL_MATRIX_INDEX_ARRAY_OES=0x8844;
	static public final int AGL_WEIGHT_ARRAY_OES=0x86AD;
	
	static public final int AGL_MATRIX_PALETTE_OES=0x8840;	
	static public final int AGL_MATRIX_INDEX_ARRAY_SIZE_OES=0x8846;	
	static public final int AGL_MATRIX_INDEX_ARRAY_TYPE_OES=0x8847;	
	static public final int AGL_MATRIX_INDEX_ARRAY_STRIDE_OES=0x8848;	
	static public final int AGL_MATRIX_INDEX_ARRAY_POINTER_OES=0x8849;	
	static public final int AGL_MATRIX_INDEX_ARRAY_BUFFER_BINDING_OES=0x8B9E;	
	static public final int AGL_MAX_VERTEX_UNITS_OES=0x86A4;	
	static public final int AGL_MAX_PALETTE_MATRICES_OES=0x8842;	
	static public final int AGL_CURRENT_PALETTE_MATRIX_OES=0x8843;	
	static public final int AGL_WEIGHT_ARRAY_SIZE_OES=0x86AB;	
	static public final int AGL_WEIGHT_ARRAY_TYPE_OES=0x86A9;	
	static public final int AGL_WEIGHT_ARRAY_STRIDE_OES=0x86AA;	
	static public final int AGL_WEIGHT_ARRAY_POINTER_OES=0x86AC;
	static public final int AGL_WEIGHT_ARRAY_BUFFER_BINDING_OES=0x889E;	
	static public final int AGL_TEXTURE_GEN_STR_OES=0x8D60;
	static public final int AGL_TEXTURE_CUBE_MAP_OES=0x8513;
	static public final int AGL_TEXTURE_BINDING_CUBE_MAP_OES=0x8514;
	static public final int AGL_TEXTURE_CUBE_MAP_POSITIVE_X_OES=0x8515;
	static public final int AGL_TEXTURE_CUBE_MAP_POSITIVE_Y_OES=0x8517;
	static public final int AGL_TEXTURE_CUBE_MAP_POSITIVE_Z_OES=0x8519;
	static public final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_X_OES=0x8516;
	static public final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Y_OES=0x8518;
	static public final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Z_OES=0x851a;
	static public final int AGL_MAX_CUBE_MAP_TEXTURE_SIZE_OES=0x851c;
	static public final int AGL_TEXTURE_GEN_MODE_OES=0x2500;	
	static public final int AGL_NORMAL_MAP_OES=0x8511;
	static public final int AGL_REFLECTION_MAP_OES=0x8512;		
	static public final int AGL_TEXTURE_CROP_RECT_OES=0x8b9d;
	static public final int AGL_MODELVIEW_MATRIX_FLOAT_AS_INT_BITS_OES=0x898d;
	static public final int AGL_PROJECTION_MATRIX_FLOAT_AS_INT_BITS_OES=0x898e;
	static public final int AGL_TEXTURE_MATRIX_FLOAT_AS_INT_BITS_OES=0x898f;

	static {
		for (int i=0; i<AdaGL.MaxTextures; ++i)
			UNI_Texture[i]="uni_Texture"+i;
		for (int i=0; i<AdaGL.MaxArgs; ++i)
			UNI_Arg[i]="uni_Arg"+i;
		for (int i=0; i<AdaGL.MaxMats; ++i)
			UNI_Mat[i]="uni_Mat"+i;
		
		for (int i=0; i<matrixStack.length; ++i)
			matrixStack[i]=new Matrix();
		stackTop=0;
	}
	
	/**
	 * Must run while a GL context is current, since it sets the viewport at once. The stored size
	 * is what later viewport pushes compare against and what the projection helpers read.
	 */
	public AdaGL(int w,int h) {
		// The matData slots need objects before setUniMat copies into them.
		for (int i=0; i<matData.length; ++i)
			matData[i]=new Matrix();
		
		GLES20.glViewport(0,0,w,h);
		screenW=w;
		screenH=h;
	}

	/**
	 * Reads a whole resource through AdaIO.getResourceContent and decodes it as UTF-8. The buffer
	 * is sized from available(), so the text is as long as the stream reports at that moment. Any
	 * failure, including a missing resource, becomes a RuntimeException that names the file.
	 */
	private String loadShader(String fileName) {
		try {
			DataInputStream is=new DataInputStream(
					AdaIO.getResourceContent(fileName));
			byte[] buffer=new byte[is.available()];
			is.readFully(buffer);
			is.close();
			return new String(buffer,"utf-8");
		} catch(Exception e) {
			throw new RuntimeException("Don't load file "+fileName);
		}
	}
	
	/**
	 * Applies the pending blend change. Enabling blend also turns depth writes off, and disabling
	 * turns them back on, so blended draws test against depth but do not write it. Example:
	 * Transparent uses source alpha and one minus source alpha for color, and one and one for
	 * alpha.
	 */
	private void updateBlendMode() {
		switch(blend[1]) {
		default:
			break;
		case -1:
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glDepthMask(true);
			break;
		case 1:
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glDepthMask(false);
			break;
		}
		// Mode 0 never gets here, because setBlendMode leaves blend[2] at 0 for it.
		if (blend[2]>0)
			switch(blend[3]) {
			default:
				break;
			case AdaGL.BlendMode_Transparent:
				GLES20.glBlendFuncSeparate(
						GLES20.GL_SRC_ALPHA,
						GLES20.GL_ONE_MINUS_SRC_ALPHA,
						GLES20.GL_ONE,GLES20.GL_ONE);
				break;
			case AdaGL.BlendMode_Highlight:
				GLES20.glBlendFuncSeparate(
						GLES20.GL_SRC_ALPHA,GLES20.GL_ONE,
						GLES20.GL_ONE,GLES20.GL_ONE);
				break;
			case AdaGL.BlendMode_LightMap:
				GLES20.glBlendFuncSeparate(
						GLES20.GL_DST_COLOR,GLES20.GL_SRC_COLOR,
						GLES20.GL_ONE,GLES20.GL_ONE);
				break;
			}
	}
	
	/**
	 * Same pattern as updateBlendMode, for face culling. [1] toggles GL_CULL_FACE, and when [2] is
	 * set, [3] picks front or back faces.
	 */
	private void updateCullMode() {
		switch(cull[1]) {
		default:
			break;
		case -1:
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			break;
		case 1:
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			break;
		}
		if (cull[2]>0)
			switch(cull[3]) {
			default:
				break;
			case AdaGL.CullMode_Front:
				GLES20.glCullFace(GLES20.GL_FRONT);
				break;
			case AdaGL.CullMode_Back:
				GLES20.glCullFace(GLES20.GL_BACK);
				break;
			}
	}
	
	/**
	 * Uploads the inverse of the model matrix, meaning the inverse of (inverse view times
	 * view-model), not of the view-model itself. It runs only while the view-model is stale and
	 * the program has the uniform.
	 */
	private void updateMatrixIViewModel() {
		if (uni_MatrixIViewModel>=0 && !matrixViewModelApply) {
			transMatrix[1].mult(matrixViewModel,outMatrix);
			outMatrix.invert();
			outMatrix.toFloatArray(matrixArray,0,true);
			GLES20.glUniformMatrix4fv(uni_MatrixIViewModel,1,false,
					matrixArray,0);
		}
	}
	
	/**
	 * The model matrix is the inverse view (transMatrix[1]) times the view-model. Example: after
	 * useOrthoProjection both view matrices are identity, so it equals the view-model.
	 */
	private void updateMatrixModel() {
		if (uni_MatrixModel>=0 && !matrixViewModelApply) {
			transMatrix[1].mult(matrixViewModel,outMatrix);
			outMatrix.toFloatArray(matrixArray,0,true);
			GLES20.glUniformMatrix4fv(uni_MatrixModel,1,false,
					matrixArray,0);
		}
	}

	/**
	 * Sends the projection alone, and only while the projection is stale.
	 */
	private void updateMatrixProjection() {
		if (uni_MatrixProjection>=0 && !matrixProjectionApply) {
			matrixProjection.toFloatArray(matrixArray,0,true);
			GLES20.glUniformMatrix4fv(uni_MatrixProjection,1,false,
					matrixArray,0);
		}
	}
	
	/**
	 * Projection times view, without the model. Either stale flag triggers it, because
	 * setViewMatrix signals a new view only through matrixViewModelApply.
	 */
	private void updateMatrixProjectionView() {
		if (uni_MatrixProjectionView>=0 &&
				(!matrixProjectionApply || !matrixViewModelApply)) {
			matrixProjection.mult(matrixView,outMatrix);
			outMatrix.toFloatArray(matrixArray,0,true);
			GLES20.glUniformMatrix4fv(uni_MatrixProjectionView,1,
					false,matrixArray,0);
		}
	}

	/**
	 * Projection times view-model depends on both matrices, so either stale flag triggers the
	 * upload.
	 */
	private void updateMatrixProjectionViewModel() {
		if (uni_MatrixProjectionViewModel>=0 &&
				(!matrixProjectionApply || !matrixViewModelApply)) {
			matrixProjection.mult(matrixViewModel,outMatrix);
			outMatrix.toFloatArray(matrixArray,0,true);
			GLES20.glUniformMatrix4fv(uni_MatrixProjectionViewModel,1,
					false,matrixArray,0);
		}
	}

	/**
	 * Sends the view-model as it stands, including the view part.
	 */
	private void updateMatrixViewModel() {
		if (uni_MatrixViewModel>=0 && !matrixViewModelApply) {
			matrixViewModel.toFloatArray(matrixArray,0,true);
			GLES20.glUniformMatrix4fv(uni_MatrixViewModel,1,false,
					matrixArray,0);
		}
	}

	/**
	 * Applies the pending depth-test change recorded by setTestMode. LEqual, GEqual and Equal set
	 * their depth function.
	 */
	private void updateTestMode() {
		switch(test[1]) {
		default:
			break;
		case -1:
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			break;
		case 1:
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			break;
		}
		// [2] is 0 when the requested mode already equals the applied one, so the depth function
		// is set only when it actually changes.
		if (test[2]>0)
			switch(test[3]) {
			default:
				break;
			case AdaGL.TestMode_LEqual:
				GLES20.glDepthFunc(GLES20.GL_LEQUAL);
				break;
			case AdaGL.TestMode_GEqual:
				GLES20.glDepthFunc(GLES20.GL_GEQUAL);
				break;
			case AdaGL.TestMode_Equal:
				GLES20.glDepthFunc(GLES20.GL_EQUAL);
				break;
			}
	}

	public void activeTexture(int texture) {
		GLES20.glActiveTexture(texture);
	}

	public void bindBuffer(int target,int buffer) {
		GLES20.glBindBuffer(target,buffer);
	}
	
	/**
	 * Returns the id this class last bound, so a caller can redirect rendering and then restore.
	 * Example: prev=bindFramebuffer(t,fbo), draw, bindFramebuffer(t,prev). It starts at 0, the
	 * default framebuffer.
	 */
	public int bindFramebuffer(int target,int framebuffer) {
		GLES20.glBindFramebuffer(target,framebuffer);
		int previous=lastFramebuffer;
		lastFramebuffer=framebuffer;
		return previous;
	}
	
	public void bindRenderbuffer(int target,int renderbuffer) {
		GLES20.glBindRenderbuffer(target,renderbuffer);
	}
	
	/**
	 * One id is tracked for all targets and texture units, so the returned id is whatever was last
	 * passed here, whatever unit or target is active.
	 */
	public int bindTexture(int target,int texture) {
		GLES20.glBindTexture(target,texture);
		int previous=lastTexture;
		lastTexture=texture;
		return previous;
	}

	public void bindVertexArray(int array) {
		
	}

	public void blendFunc(int sfactor,int dfactor) {
		GLES20.glBlendFunc(sfactor,dfactor);
	}
	
	public void bufferData(int target,int size,ByteBuffer data,int usage) {
		GLES20.glBufferData(target,size,data,usage);
	}
	
	public int checkFramebufferStatus(int target) {
		return GLES20.glCheckFramebufferStatus(target);
	}

	/**
	 * Sends every stale piece of Java-side state to GL; drawArrays and drawElements call it before
	 * each draw. Both matrix flags are set true only after all six helpers run, because each
	 * helper reads them to decide whether to send. Slots whose uniform is -1 are still marked
	 * applied, so they wait until set again or until a new program is bound.
	 */
	public void checkStateApply() {
		if (!matrixProjectionApply || !matrixViewModelApply) {
			updateMatrixProjectionViewModel();
			updateMatrixProjectionView();
			updateMatrixIViewModel();
			updateMatrixViewModel();
			updateMatrixProjection();
			updateMatrixModel();
			matrixProjectionApply=true;
			matrixViewModelApply=true;
		}
		// Each extra matrix goes to uni_Mat0..uni_Mat2 only while its slot is stale.
		for (int i=0; i<AdaGL.MaxMats; ++i)
			if (!matApply[i]) {
				if (uni_Mat[i]>=0) {
					matData[i].toFloatArray(matrixArray,0,true);
					GLES20.glUniformMatrix4fv(uni_Mat[i],1,false,
							matrixArray,0);
				}
				matApply[i]=true;
			}
		for (int i=0; i<AdaGL.MaxArgs; ++i)
			if (!argApply[i]) {
				if (uni_Arg[i]>=0)
					GLES20.glUniform4fv(uni_Arg[i],1,argData[i],0);
				argApply[i]=true;
			}
		if (!colorApply) {
			if (uni_Color>=0)
				GLES20.glUniform4fv(uni_Color,1,color,0);
			colorApply=true;
		}
		// blend[4] is updated before updateBlendMode, so the next setBlendMode compares against
		// the mode now in effect. Clearing [0..2] leaves [3] and [4] equal.
		if (blend[0]>0) {
			blend[4]=blend[3];
			updateBlendMode();
			blend[0]=blend[1]=blend[2]=0;
		}
		if (cull[0]>0) {
			cull[4]=cull[3];
			updateCullMode();
			cull[0]=cull[1]=cull[2]=0;
		}
		if (test[0]>0) {
			test[4]=test[3];
			updateTestMode();
			test[0]=test[1]=test[2]=0;
		}
	}

	public void clear(int mask) {
		GLES20.glClear(mask);
	}
	
	public void clearColor(float red,float green,float blue,float alpha) {
		GLES20.glClearColor(red,green,blue,alpha);
	}
	
	public void colorMask(boolean red,boolean green,boolean blue,
			boolean alpha) {
		GLES20.glColorMask(red,green,blue,alpha);
	}
	
	public void compressedTexImage2D(int target,int level,int internalformat,
			int width,int height,int border,int imageSize,ByteBuffer data) {
		GLES20.glCompressedTexImage2D(target,level,internalformat,width,
			height,border,imageSize,data);
	}
	
	/**
	 * Prepends prefix and a CRLF line break to each shader source, compiles both shaders, binds
	 * the attribute indices, then links. A compile or link failure throws with the GL info log. On
	 * success it stores the three GL ids in program and caches the uniform locations, which exist
	 * only after a link.
	 */
	public void createProgram(Program program,String[][] attribArray,
			String prefix) {
		String vsCode=prefix+"\r\n"+loadShader(program.vsFile);
		String fsCode=prefix+"\r\n"+loadShader(program.fsFile);
		
		int[] status=new int[1];
		int vs=GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		GLES20.glShaderSource(vs,vsCode);
		GLES20.glCompileShader(vs);
		
		GLES20.glGetShaderiv(vs,GLES20.GL_COMPILE_STATUS,status,0);
		if (status[0]==0)
			throw new RuntimeException("Compile shader error "+
					program.vsFile+" :"+
					GLES20.glGetShaderInfoLog(vs));
		
		int fs=GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		GLES20.glShaderSource(fs,fsCode);
		GLES20.glCompileShader(fs);
		
		GLES20.glGetShaderiv(fs,GLES20.GL_COMPILE_STATUS,status,0);
		if (status[0]==0)
			throw new RuntimeException("Compile shader error "+
					program.fsFile+" :"+
					GLES20.glGetShaderInfoLog(fs));

		int pg=GLES20.glCreateProgram();
		GLES20.glAttachShader(pg,vs);
		GLES20.glAttachShader(pg,fs);
		// Each row is {name, index as decimal text}. Bindings take effect only at link time, so
		// they must come before glLinkProgram. parseInt throws NumberFormatException on an index
		// that is not a number.
		for (int i=0; i<attribArray.length; ++i)
			GLES20.glBindAttribLocation(pg,
					Integer.parseInt(attribArray[i][1]),
					attribArray[i][0]);
		GLES20.glLinkProgram(pg);
		
		GLES20.glGetProgramiv(pg,GLES20.GL_LINK_STATUS,status,0);
		if (status[0]==0)
			throw new RuntimeException("Link program error "+
					program.vsFile+"/"+program.fsFile+
					" :"+GLES20.glGetProgramInfoLog(pg));
		
		program.vs=vs;
		program.fs=fs;
		program.pg=pg;
		
		// Location queries the linked program now, so setProgram later copies these values instead
		// of querying on each switch.
		Location location=new Location(pg);
		locationMap.put(new IntObj(pg), location);
	}
	
	public void cullFace(int mode) {
		GLES20.glCullFace(mode);
	}
	
	/**
	 * First step of stencil clipping. Later draws write ref into the stencil buffer where they
	 * pass the stencil and depth tests (GL_REPLACE on depth pass). Color writes are off, so the
	 * mask shape stays invisible. Follow with startMask, then stopMask.
	 */
	public void defineMask(int func,int ref,int mask) {
		GLES20.glStencilFunc(func,ref,mask);
		GLES20.glStencilOp(GLES20.GL_KEEP,GLES20.GL_KEEP,GLES20.GL_REPLACE);
		GLES20.glEnable(GLES20.GL_STENCIL_TEST);
		GLES20.glColorMask(false,false,false,false);
	}

	public void deleteBuffers(int n,int[] buffers,int offset) {
		GLES20.glDeleteBuffers(n,buffers,offset);
	}
	
	public void deleteFramebuffers(int n,int[] framebuffers,int offset) {
		GLES20.glDeleteFramebuffers(n,framebuffers,offset);
	}
	
	/**
	 * Removes the cached locations before the ids are zeroed, because the key is the live program
	 * id. It then deletes the program and both shaders and zeroes the ids in program.
	 */
	public void deleteProgram(Program program) {
		locationMap.remove(locKey.setValue(program.pg));
		GLES20.glDeleteProgram(program.pg);
		GLES20.glDeleteShader(program.vs);
		GLES20.glDeleteShader(program.fs);

		program.vs=0;
		program.fs=0;
		program.pg=0;
	}

	public void deleteRenderbuffers(int n,int[] renderbuffers,int offset) {
		GLES20.glDeleteRenderbuffers(n,renderbuffers,offset);
	}
	
	public void deleteTextures(int n,int[] textures,int offset) {
		GLES20.glDeleteTextures(n,textures,offset);
	}

	public void deleteVertexArrays(int n,int[] arrays,int offset) {
		
	}

	public void depthFunc(int func) {
		GLES20.glDepthFunc(func);
	}

	public void depthMask(boolean mask) {
		GLES20.glDepthMask(mask);
	}

	public void disable(int cap) {
		GLES20.glDisable(cap);
	}

	/**
	 * Sends pending state first, so uniform and mode changes made since the last draw reach GL
	 * before this draw.
	 */
	public void drawArrays(int mode,int first,int count) {
		checkStateApply();
		GLES20.glDrawArrays(mode,first,count);
	}
	
	/**
	 * indices is a byte offset into the bound element array buffer, not client memory.
	 */
	public void drawElements(int mode,int count,int type,int indices) {
		checkStateApply();
		GLES20.glDrawElements(mode,count,type,indices);
	}
	
	public void enable(int cap) {
		GLES20.glEnable(cap);
	}
	
	public void enableVertexAttribArray(int index) {
		GLES20.glEnableVertexAttribArray(index);
	}

	public void framebufferRenderbuffer(int target,int attachment,
			int renderbuffertarget,int renderbuffer) {
		GLES20.glFramebufferRenderbuffer(target,attachment,
				renderbuffertarget,renderbuffer);
	}

	public void framebufferTexture2D(int target,int attachment,int textarget,
			int texture,int level) {
		GLES20.glFramebufferTexture2D(target,attachment,textarget,
				texture,level);
	}
	
	public void genBuffers(int n,int[] buffers,int offset) {
		GLES20.glGenBuffers(n,buffers,offset);
	}

	public void genFramebuffers(int n,int[] framebuffers,int offset) {
		GLES20.glGenFramebuffers(n,framebuffers,offset);
	}

	public void genRenderbuffers(int n,int[] renderbuffers,int offset) {
		GLES20.glGenRenderbuffers(n,renderbuffers,offset);
	}

	public void genTextures(int n,int[] textures,int offset) {
		GLES20.glGenTextures(n,textures,offset);
	}
	
	public void genVertexArrays(int n,int[] arrays,int offset) {
		
	}

	public void generateMipmap(int target) {
		GLES20.glGenerateMipmap(target);
	}

	public int getAttribLocation(int program,String name) {
		return GLES20.glGetAttribLocation(program,name);
	}

	/**
	 * Returns the requested mode, which may stay pending until the next draw applies it.
	 */
	public int getBlendMode() {
		return blend[3];
	}
	
	public float[] getColor() {
		for (int i=0; i<4; ++i)
			colorCopy[i]=color[i];
		return colorCopy;
	}
	
	public int getCullMode() {
		return cull[3];
	}
	
	public int getError() {
		return GLES20.glGetError();
	}

	public void getFloatv(int pname,float[] params,int offset) {
		GLES20.glGetFloatv(pname,params,offset);
	}
	
	public void getIntegerv(int pname,int[] params,int offset) {
		GLES20.glGetIntegerv(pname,params,offset);
	}
	
	/**
	 * Recomputes inverse view times view-model into the shared outMatrix. Copy the result before
	 * another call or a draw overwrites it.
	 */
	public Matrix getModelMatrix() {
		transMatrix[1].mult(matrixViewModel,outMatrix);
		return outMatrix;
	}
	
	public int getProgram() {
		return currentProgram;
	}
	
	/**
	 * Returns the live matrix. In-place edits reach GL only after something marks the projection
	 * stale, such as setProjectionMatrix or setProgram.
	 */
	public Matrix getProjectionMatrix() {
		return matrixProjection;
	}

	public String getString(int name) {
		return GLES20.glGetString(name);
	}
	
	public int getTestMode() {
		return test[3];
	}
	
	/**
	 * Returns the live slot array. Edits made through it are not sent until setUniArg or
	 * setProgram marks the slot stale.
	 */
	public float[] getUniArg(int index) {
		return argData[index];
	}

	public int getUniformLocation(int program,String name) {
		return GLES20.glGetUniformLocation(program,name);
	}

	/**
	 * Returns the live view. Editing it in place does not refresh transMatrix[1] the way
	 * setViewMatrix does.
	 */
	public Matrix getViewMatrix() {
		return matrixView;
	}
	
	public Matrix getViewModelMatrix() {
		return matrixViewModel;
	}

	/**
	 * Resets only the model part: the view-model becomes the current view, so later transforms
	 * start from world space seen through the view.
	 */
	public void loadIdentity() {
		matrixViewModel.fromMatrix(matrixView);
		matrixViewModelApply=false;
	}

	public void polygonOffset(float factor,float units) {
		GLES20.glPolygonOffset(factor,units);
	}
	
	/**
	 * Does nothing when the stack is empty.
	 */
	public void popMatrix() {
		if (stackTop>0) {
			matrixViewModel.fromMatrix(matrixStack[--stackTop]);
			matrixViewModelApply=false;
		}
	}
	
	/**
	 * Reads the entry back in reverse of push order (flag, h, w, y, x). glViewport runs only if
	 * the matching push changed the rectangle. With no entry pushed, the first decrement makes
	 * vpIndex -1 and the read throws ArrayIndexOutOfBoundsException.
	 */
	public void popViewPort() {
		--vpIndex;
		boolean changed=vpStack[vpIndex]==1;

		screenH=vpStack[--vpIndex];
		screenW=vpStack[--vpIndex];
		screenY=vpStack[--vpIndex];
		screenX=vpStack[--vpIndex];
		
		if (changed)
			GLES20.glViewport(screenX,screenY,screenW,screenH);
	}

	/**
	 * Copies the view-model into the next slot. With all 64 slots used, the copy is skipped, and
	 * the matching popMatrix restores the entry beneath instead.
	 */
	public void pushMatrix() {
		if (stackTop<matrixStack.length)
			matrixStack[stackTop++].fromMatrix(matrixViewModel);
	}
	
	/**
	 * Saves the current rectangle plus whether this push changes it, then applies the new one only
	 * if it differs. Example: at 0,0,800,600, pushing 0,0,256,256 stores 0,0,800,600,1 and calls
	 * glViewport, while pushing 0,0,800,600 stores flag 0 and makes no call. A 13th nested push
	 * runs past the 64-int array and throws ArrayIndexOutOfBoundsException.
	 */
	public void pushViewPort(int x,int y,int w,int h) {
		boolean changed=x!=screenX || y!=screenY ||
				w!=screenW || h!=screenH;
		
		vpStack[vpIndex++]=screenX;
		vpStack[vpIndex++]=screenY;
		vpStack[vpIndex++]=screenW;
		vpStack[vpIndex++]=screenH;
		vpStack[vpIndex++]=changed?1:0;
		
		screenX=x;
		screenY=y;
		screenW=w;
		screenH=h;
		
		if (changed)
			GLES20.glViewport(screenX,screenY,screenW,screenH);
	}

	public void readPixels(int x,int y,int width,int height,int format,
			int type,ByteBuffer pixels) {
		GLES20.glReadPixels(x,y,width,height,format,type,pixels);
	}

	public void renderbufferStorage(int target,int internalformat,int width,
			int height) {
		GLES20.glRenderbufferStorage(target,internalformat,width,height);
	}
	
	/**
	 * Every transform edits the view-model in place and marks it stale, so the change reaches GL
	 * on the next draw.
	 */
	public void rotate(float angle,float x,float y,float z) {
		matrixViewModel.rotate(angle,x,y,z);
		matrixViewModelApply=false;
	}
	
	public void rotate(Quaternion rot) {
		matrixViewModel.rotate(rot);
		matrixViewModelApply=false;
	}

	public void scale(float x,float y,float z) {
		matrixViewModel.scale(x,y,z);
		matrixViewModelApply=false;
	}
	
	public void setAlpha(float alpha) {
		color[3]=alpha;
		colorApply=false;
	}
	
	/**
	 * Records the request; GL changes wait for checkStateApply. [1] asks to enable only if the
	 * last applied mode was disabled, and [2] asks for new factors only if the mode differs from
	 * the applied one. Example: applied Transparent (1), request Highlight (2) gives [1]=0 and
	 * [2]=1, so only glBlendFuncSeparate runs. Requesting Disabled gives [1]=-1 and [2]=0.
	 */
	public void setBlendMode(int mode) {
		if (blend[3]!=mode) {
			blend[1]=mode>0 ? blend[4]==0?1:0 : -1;
			blend[2]=mode>0 && blend[4]!=mode?1:0;
			blend[3]=mode;
			blend[0]=1;
		}
	}
	
	/**
	 * Copies the first four elements, so c needs length 4 or more and may be reused afterwards.
	 */
	public void setColor(float[] c) {
		for (int i=0; i<4; ++i)
			color[i]=c[i];
		colorApply=false;
	}
	
	/**
	 * Same bookkeeping as setBlendMode, for culling.
	 */
	public void setCullMode(int mode) {
		if (cull[3]!=mode) {
			cull[1]=mode>0 ? cull[4]==0?1:0 : -1;
			cull[2]=mode>0 && cull[4]!=mode?1:0;
			cull[3]=mode;
			cull[0]=1;
		}
	}
	
	/**
	 * Negative ids and the already-current id are ignored. For id 0 only the binding changes. For
	 * a program from createProgram, its cached locations replace the active ones, samplers 0..3
	 * point at units 0..3, and every stale flag is cleared so the next draw sends the full state.
	 */
	public void setProgram(int id) {
		if (id>=0 && currentProgram!=id) {
			GLES20.glUseProgram(id);
			currentProgram=id;
			
			if (id==0)
				return;
			
			// A program not made by createProgram has no entry, so the previous program's
			// locations stay active.
			Location location=locationMap.get(locKey.setValue(id));
			if (location!=null)
				location.restore(this);
			
			for (int i=0; i<MaxTextures; ++i)
				if (uni_Texture[i]!=-1)
					GLES20.glUniform1i(uni_Texture[i],i);
	
			// Uniform values belong to each program, so all of them must be sent again after a
			// switch.
			matrixProjectionApply=false;
			matrixViewModelApply=false;
			colorApply=false;
			for (int i=0; i<AdaGL.MaxArgs; ++i)
				argApply[i]=false;
			for (int i=0; i<AdaGL.MaxMats; ++i)
				matApply[i]=false;
		}
	}
	
	public void setProjectionMatrix(Matrix m) {
		matrixProjection.fromMatrix(m);
		matrixProjectionApply=false;
	}
	
	/**
	 * Same bookkeeping as setBlendMode, for the depth test.
	 */
	public void setTestMode(int mode) {
		if (test[3]!=mode) {
			test[1]=mode>0 ? test[4]==0?1:0 : -1;
			test[2]=mode>0 && test[4]!=mode?1:0;
			test[3]=mode;
			test[0]=1;
		}
	}
	
	/**
	 * index must be 0..8, and arg needs at least four floats. The values are copied and sent on
	 * the next draw.
	 */
	public void setUniArg(int index,float[] arg) {
		float[] data=argData[index];
		for (int i=0; i<4; ++i)
			data[i]=arg[i];
		argApply[index]=false;
	}
	
	/**
	 * index must be 0..2. The matrix is copied, so mat may change afterwards without affecting the
	 * upload.
	 */
	public void setUniMat(int index,Matrix mat) {
		matData[index].fromMatrix(mat);
		matApply[index]=false;
	}
	
	/**
	 * Besides storing the view, this caches projection times view in transMatrix[0], using the
	 * projection current at this call, and the inverse view in transMatrix[1] for the model
	 * uniforms. It does not reset the view-model; call loadIdentity to start the model from the
	 * new view.
	 */
	public void setViewMatrix(Matrix m) {
		matrixView.fromMatrix(m);
		matrixProjection.mult(matrixView,transMatrix[0]);
		matrixView.invert(transMatrix[1]);
		matrixViewModelApply=false;
	}

	public void setViewModelMatrix(Matrix m) {
		matrixViewModel.fromMatrix(m);
		matrixViewModelApply=false;
	}
	
	/**
	 * Second step of stencil clipping. The stencil buffer becomes read-only, and draws appear only
	 * where the stored value equals ref under mask. Color writes are back on.
	 */
	public void startMask(int ref,int mask) {
		GLES20.glStencilFunc(GLES20.GL_EQUAL,ref,mask);
		GLES20.glStencilOp(GLES20.GL_KEEP,GLES20.GL_KEEP,GLES20.GL_KEEP);
		GLES20.glColorMask(true,true,true,true);
	}
	
	/**
	 * Turns the stencil test off; the stencil contents stay in the buffer for another startMask.
	 */
	public void stopMask() {
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
	}
	
	public void texImage2D(int target,int level,int internalformat,
			int width,int height,int border,int format,int type,
			ByteBuffer pixels) {
		GLES20.glTexImage2D(target,level,internalformat,width,height,border,
				format,type,pixels);
	}

	public void texParameterf(int target,int pname,float param) {
		GLES20.glTexParameterf(target,pname,param);
	}

	/**
	 * Unbinds the program around the upload, then rebinds the saved one. Rebinding goes through
	 * setProgram, which marks all state stale, so the next draw sends every uniform again. If no
	 * program was ever set (currentProgram -1), the restore call is ignored and program 0 stays
	 * bound.
	 */
	public void texSubImage2D(int target,int level,int xoffset,int yoffset,
			int width,int height,int format,int type,ByteBuffer pixels) {
		int id=currentProgram;
		setProgram(0);
		GLES20.glTexSubImage2D(target,level,xoffset,yoffset,
				width,height,format,type,pixels);
		setProgram(id);
	}
	
	public void translate(float x,float y,float z) {
		matrixViewModel.translate(x,y,z);
		matrixViewModelApply=false;
	}
	
	public void uniform1fv(int location,int count,float[] v,int offset) {
		GLES20.glUniform1fv(location,count,v,offset);
	}
	
	public void uniform1iv(int location,int count,int[] v,int offset) {
		GLES20.glUniform1iv(location,count,v,offset);
	}
	
	public void uniform4f(int location,float v0,float v1,float v2,float v3) {
		GLES20.glUniform4f(location,v0,v1,v2,v3);
	}
	
	public void uniform4fv(int location,int count,float[] v,int offset) {
		GLES20.glUniform4fv(location,count,v,offset);
	}

	public void uniformMatrix4fv(int location,int count,boolean transpose,
			float[] v,int offset) {
		GLES20.glUniformMatrix4fv(location,count,transpose,v,offset);
	}

	/**
	 * The bounds come from the current screenW and screenH, so the projection matches the viewport
	 * that pushViewPort last set.
	 */
	public void useOrthoProjection(float znear,float zfar) {
		matrixProjection.fromFrustum(0.0f,this.screenW,
				this.screenH,0.0f,znear,zfar,true);

		// The view and its inverse become identity, so view-model equals model.
		matrixView.loadIdentity();
		transMatrix[1].loadIdentity();
		matrixViewModel.fromMatrix(matrixView);
		matrixProjectionApply=false;
		matrixViewModelApply=false;
	}

	/**
	 * Builds a symmetric frustum from a vertical field of view in degrees. Example: fovy 90 and
	 * znear 1 on 800x600 give t = tan 45° = 1 and r = 800/600 = 1.333, so the near plane spans
	 * ±1.333 by ±1. A screenH of 0 makes r infinite or NaN.
	 */
	public void usePerspectiveProjection(float fovy,float znear,float zfar) {
		float t=znear*(float)Math.tan(Math.toRadians(fovy/2.0f));
		// The cast makes this a float division; integer division would turn 800/600 into 1.
		float r=(float)screenW/screenH*t;
		
		matrixProjection.fromFrustum(-r,r,-t,t,znear,zfar,false);
		
		float distance=znear;
		// The eye sits at distance znear, so the z=0 plane lies on the near plane and spans ±r by
		// ±t there.
		matrixView.lookAt(0.0f,0.0f,distance,
				0.0f,0.0f,0.0f,
				0.0f,1.0f,0.0f);
		// Keeps the inverse view in step with the new view, so the model uniforms and
		// getModelMatrix stay consistent.
		matrixView.invert(transMatrix[1]);
		
		// The view-model starts at the view, as after loadIdentity.
		matrixViewModel.fromMatrix(matrixView);
		matrixProjectionApply=false;
		matrixViewModelApply=false;
	}

	/**
	 * offset is a byte offset into the bound array buffer.
	 */
	public void vertexAttribPointer(int index,int size,int type,
			boolean normalized,int stride,int offset) {
		GLES20.glVertexAttribPointer(index,size,type,normalized,
				stride,offset);
	}
	
	/**
	 * Reads vertices from client memory in ptr instead of from a bound buffer.
	 */
	public void vertexAttribPointer(int indx,int size,int type,
			boolean normalized,int stride,ByteBuffer ptr) {
		GLES20.glVertexAttribPointer(indx,size,type,normalized,stride,ptr);
	}
	
	/**
	 * Mutable int key for locationMap; hashCode is the value itself. equals assumes its argument
	 * is an IntObj, which holds because the map only sees IntObj keys.
	 */
	static private class IntObj {
		public int value;
		
		public IntObj(int value) {
			this.value=value;
		}
		
		public boolean equals(Object obj) {
			return ((IntObj)obj).value==value;
		}
		
		public int hashCode() {
			return value;
		}
		
		/**
		 * Returns this, so a lookup can set the key and pass it in one expression.
		 */
		public IntObj setValue(int value) {
			this.value=value;
			return this;
		}
	}
	
	/**
	 * Snapshot of one program's uniform locations, taken once after link. restore copies every
	 * field, so the active set always comes whole from one program.
	 */
	static private class Location {
		public int uni_MatrixProjectionViewModel;
		public int uni_MatrixProjectionView;
		public int uni_MatrixIViewModel;
		public int uni_MatrixViewModel;
		public int uni_MatrixProjection;
		public int uni_MatrixModel;
		public int uni_Color;
		
		public int[] uni_Texture=new int[AdaGL.MaxTextures];
		public int[] uni_Arg=new int[AdaGL.MaxArgs];
		public int[] uni_Mat=new int[AdaGL.MaxMats];
		
		/**
		 * Each location is -1 when the program has no active uniform of that name, and the upload
		 * code then skips it.
		 */
		public Location(int program) { 
			uni_MatrixProjectionViewModel=GLES20.glGetUniformLocation(
					program,AdaGL.UNI_MatrixProjectionViewModel);
			uni_MatrixProjectionView=GLES20.glGetUniformLocation(
					program,AdaGL.UNI_MatrixProjectionView);
			uni_MatrixIViewModel=GLES20.glGetUniformLocation(
					program,AdaGL.UNI_MatrixIViewModel);
			uni_MatrixViewModel=GLES20.glGetUniformLocation(
					program,AdaGL.UNI_MatrixViewModel);
			uni_MatrixProjection=GLES20.glGetUniformLocation(
					program,AdaGL.UNI_MatrixProjection);
			uni_MatrixModel=GLES20.glGetUniformLocation(
					program,AdaGL.UNI_MatrixModel);
			uni_Color=GLES20.glGetUniformLocation(program,AdaGL.UNI_Color);
			
			for (int t=0; t<AdaGL.MaxTextures; ++t)
				uni_Texture[t]=GLES20.glGetUniformLocation(
					program,AdaGL.UNI_Texture[t]);
			
			for (int a=0; a<AdaGL.MaxArgs; ++a)
				uni_Arg[a]=GLES20.glGetUniformLocation(
					program,AdaGL.UNI_Arg[a]);
			
			for (int m=0; m<AdaGL.MaxMats; ++m)
				uni_Mat[m]=GLES20.glGetUniformLocation(
					program,AdaGL.UNI_Mat[m]);
		}
		
		/**
		 * Writes straight into private fields of the outer AdaGL, which a nested class may access.
		 */
		public void restore(AdaGL master) {
			master.uni_MatrixProjectionViewModel=
				uni_MatrixProjectionViewModel;
			master.uni_MatrixProjectionView=uni_MatrixProjectionView;
			master.uni_MatrixIViewModel=uni_MatrixIViewModel;
			master.uni_MatrixViewModel=uni_MatrixViewModel;
			master.uni_MatrixProjection=uni_MatrixProjection;
			master.uni_MatrixModel=uni_MatrixModel;
			master.uni_Color=uni_Color;
			
			for (int t=0; t<AdaGL.MaxTextures; ++t)
				master.uni_Texture[t]=uni_Texture[t];
			
			for (int a=0; a<AdaGL.MaxArgs; ++a)
				master.uni_Arg[a]=uni_Arg[a];
			
			for (int m=0; m<AdaGL.MaxMats; ++m)
				master.uni_Mat[m]=uni_Mat[m];
		}
	}
}
