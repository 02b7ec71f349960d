/*
 * Draws each streamed video frame as one textured quad through a lens-distortion fragment shader
 * on the GLSurfaceView render thread. The first onDrawFrame runs setupShaders, which fills in the
 * shader templates from the config, looks up every uniform location, builds the quad buffers,
 * creates the texture and uploads the distortion uniforms. After that, setBitmap copies each
 * incoming bitmap into that texture and hands it back to FramePipeline, and onDrawFrame draws it
 * through drawEye, then counts the frame and releases frameSemaphore. setParameter edits the
 * distortion arrays from any thread and sets the volatile paramsDirty flag, so drawEye re-uploads
 * the uniforms on the next frame. onSurfaceChanged and setSurfaceSize change the quad's aspect fit
 * through updateVertices.
 */
package com.landato.trinus.display;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import com.landato.trinus.FramePipeline;
import com.landato.trinus.StreamConfig;
import com.landato.trinus.StreamManager;
import com.landato.trinus.sensor.SensorTracker;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DistortionRenderer implements GLSurfaceView.Renderer {
	private static final float[] DEFAULT_SCREEN_CENTER = { 0f, 0f };
	private static final float[] DEFAULT_LENS_CENTER = { 0.5f, 0.5f };
	private static final float[] DEFAULT_SCALE = { 0.1f, 0.21f };
	private static final float[] DEFAULT_SCALE_IN = { 2.45f, 1.7f };
	private static final float[] DEFAULT_WARP = {2.3f, 0.22F, 0.24F, 0.0F};
	/**
	 * Pairs with QUAD_VERTICES point by point: screen bottom-left (-1,-1) samples t=1 and top-left
	 * (-1,1) samples t=0, so bitmap row 0 ends up at the top of the screen.
	 */
	private static final float[] DEFAULT_TEXCOORDS = { 0, 1, 1, 1, 0, 0, 1, 0, };
	/**
	 * Four clip-space corners drawn as a GL_TRIANGLE_STRIP; updateVertices shrinks them to fit the
	 * aspect ratio.
	 */
	private static final float[] QUAD_VERTICES = { -1, -1, 1, -1, -1, 1, 1, 1 };

	// Vertex shader; %s is the texture coordinate assignment
	private static final String VERTEX_PROGRAM_TEMPLATE = "precision highp float;\n"
			+ "precision highp int;\n"
			+ "attribute vec4 a_position;\n"
			+ "attribute vec2 a_texcoord;\n"
			+ "varying vec2 v_texcoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = a_position;\n"
			+ "  %s\n"
			+ "}\n";

	// Lens distortion fragment shader; the %s slots are the half-width, the rotation code and the image switch flag
	private static final String FRAGMENT_PROGRAM_TEMPLATE = "precision highp float;\n"
			+ "precision highp int;\n"
			+ "uniform float contrast;\n"
			+ "uniform float brightness;\n"
			+ "uniform vec2 motion_offset;\n"
			+ "uniform mat2 rotation_matrix;\n"
			+ "uniform vec2 imageRes;\n"
			+ "uniform vec2 screenRes;\n"
			+ "uniform float chroma_aberration;\n"
			+ "uniform sampler2D tex_sampler;\n"
			+ "uniform int eye;\n"
			+ "uniform int invertSBS;\n"
			+ "uniform vec2 left_center_screen;\n"
			+ "uniform vec2 left_center_lens;\n"
			+ "uniform vec2 right_center_screen;\n"
			+ "uniform vec2 right_center_lens;\n"
			+ "uniform vec2 scale;\n"
			+ "uniform vec2 scale_in;\n"
			+ "uniform vec4 warp;\n"
			+ "varying vec2 v_texcoord;\n"
			+ "const vec2 vec2ZeroZero = vec2(0.0, 0.0);\n"
			+ "const vec2 vec2HalfZero = vec2(0.5, 0.0);\n"
			+ "const vec2 vec2OneOne = vec2(1.0, 1.0);\n"
			+ "const vec2 vec2TwoOne = vec2(2.0, 1.0);\n"
			+ "const vec4 vec4NoColor = vec4(0.0, 0.0, 0.0, 0.0);\n"
			+ "\n"
			+ "vec2 Distort(vec2 texIn, vec2 LensCenter)\n"
			+ "{\n"
			+ "   vec2 theta = (texIn - LensCenter) * scale_in;\n"
			+ "   float  rSq = theta.x * theta.x + theta.y * theta.y;\n"
			+ "   vec2 theta1 = theta * (warp.x + warp.y * rSq + warp.z * rSq * rSq + warp.w * rSq * rSq * rSq);\n"
			+ "   return LensCenter + scale * theta1;\n"
			+ "}\n"
			+ "\n"
			+ "void main()\n"
			+ "{\n"
			+ "   bool leftHalf = gl_FragCoord.x < screenRes.x / 2.0;//%s;\n"
			+ "   vec2 LensCenter;\n"
			+ "   vec2 ScreenCenter;\n"
			+ "   vec2 text_coord;\n"
			+ "   vec2 offset;\n"
			+ "   vec2 multiplier;\n"
			+ "   if (eye == 0){\n"
			+ "     if (v_texcoord.x < 0.5){\n"
			+ "       multiplier = vec2TwoOne;\n"
			+ "       if (invertSBS == 1) offset = vec2HalfZero; else offset = vec2ZeroZero;\n"
			+ "       LensCenter = left_center_lens;\n"
			+ "       ScreenCenter = left_center_screen;\n"
			+ "     }else{\n"
			+ "       multiplier = vec2TwoOne;\n"
			+ "       if (invertSBS == 1) offset = vec2ZeroZero; else offset = vec2HalfZero;\n"
			+ "       LensCenter = right_center_lens;\n"
			+ "       ScreenCenter = right_center_screen ;\n"
			+ "     }\n"
			+ "   }else{\n"
			+ "     multiplier = vec2OneOne;\n"
			+ "     offset = vec2ZeroZero;\n"
			+ "     if (leftHalf){\n"
			+ "   \t  LensCenter = left_center_lens;ScreenCenter = left_center_screen;\n"
			+ "     }else{\n"
			+ "   \t  LensCenter = right_center_lens;ScreenCenter = right_center_screen;\n"
			+ "     }\n"
			+ "   }\n"
			+ "   text_coord = v_texcoord * vec2TwoOne - ScreenCenter;\n"
			+ "   text_coord = text_coord + motion_offset;\n"
			+ "   vec2 uv = Distort(text_coord, LensCenter);\n"
			+ "   if (any(notEqual(clamp(uv, vec2ZeroZero, vec2OneOne) - uv, vec2ZeroZero))){\n"
			+ "       gl_FragColor = vec4NoColor;\n"
			+ "       return;\n"
			+ "   }\n"
			+ "%s\n"
			+ "   uv = uv / multiplier + offset;\n"
			+ "   bool switchImage = %s;\n"
			+ "   vec4 resultNoChroma = texture2D(tex_sampler, uv);\n"
			+ "   resultNoChroma.zyx += brightness;\n"
			+ "   resultNoChroma.zyx = ((resultNoChroma.zyx - 0.5) * contrast) + 0.5;\n"
			+ "   if (chroma_aberration == 0.0){\n"
			+ "       if (switchImage)\n"
			+ "           gl_FragColor = resultNoChroma.zyxw;\n"
			+ "       else\n"
			+ "           gl_FragColor = resultNoChroma;\n"
			+ "       return;\n"
			+ "   }\n"
			+ "       float resSum = (imageRes.x + imageRes.y) / 2.0;\n"
			+ "       vec2 texel = 1.0 / vec2(resSum / 1.125, resSum);\n"
			+ "       vec2 coords;\n"
			+ "       if (eye == 1){\n"
			+ "           coords = (uv - 0.5) * 2.0;\n"
			+ "       } else {\n"
			+ "           float offset = 0.5; if (!leftHalf) offset = 1.5;\n"
			+ "           coords = vec2(uv.x * 2.0 - offset, uv.y - 0.5) * 2.0;\n"
			+ "       }\n"
			+ "       float coordDot = dot (coords, coords);\n"
			+ "       vec2 precompute = chroma_aberration * coordDot * coords;\n"
			+ "       vec2 uvR = uv - texel.xy * precompute;\n"
			+ "       vec2 uvB = uv + texel.xy * precompute;\n"
			+ "       if (switchImage){\n"
			+ "       uvR = uv + texel.xy * precompute;\n"
			+ "       uvB = uv - texel.xy * precompute;\n"
			+ "       }\n"
			+ "       vec4 color;\n"
			+ "       color.r = texture2D(tex_sampler, uvR).r;\n"
			+ "       color.g = resultNoChroma.g;\n"
			+ "       color.b = texture2D(tex_sampler, uvB).b;\n"
			+ "       if (switchImage)\n"
			+ "           gl_FragColor = color.zyxw;\n"
			+ "       else\n"
			+ "           gl_FragColor = color;\n"
			+ "}";

	/**
	 * Source of the bitmaps shown here; setBitmap returns every bitmap to it after upload.
	 */
	FramePipeline pipeline;

	private int screenWidth;
	private int screenHeight;
	StreamManager manager;
	private int quality;
	private int program;
	private int eyeLoc, texSamplerLoc;
	private int texCoordAttribLoc;
	private int positionAttribLoc;

	private int leftCenterScreenLoc, leftCenterLensLoc;
	private int rightCenterScreenLoc, rightCenterLensLoc;
	private int scaleLoc;
	private int scaleInLoc;
	private int warpLoc;
	private int imageResLoc;
	private int screenResLoc;
	private int chromaAberrationLoc;
	private int rotationMatrixLoc;
	private int motionOffsetLoc;
	private int brightnessLoc;
	private int contrastLoc;
	private FloatBuffer texCoordBuffer;
	private FloatBuffer vertexBuffer;

	/**
	 * These start as the shared default arrays, but the constructor replaces them with the
	 * config's own arrays, so in-place edits in setParameter change the config arrays rather than
	 * the defaults.
	 */
	private float[] leftScreenCenter = DEFAULT_SCREEN_CENTER;
	private float[] leftLensCenter = DEFAULT_LENS_CENTER;
	private float[] scale = DEFAULT_SCALE;
	private float[] scaleIn = DEFAULT_SCALE_IN;
	private float[] warp = DEFAULT_WARP;
	private float chromaAberration = 0;
	private float brightness = 0;
	private float contrast = 1;

	/**
	 * Written by setParameter on any thread and read on the GL thread in drawEye; volatile makes
	 * the new value visible across threads.
	 */
	volatile boolean paramsDirty = false;

	private int[] textureIds = new int[1];
	private boolean initialized = false;
	/**
	 * true selects the shader's single-image path (eye uniform 1); false selects the side-by-side
	 * path, where each half of the texture feeds one eye.
	 */
	private boolean eyeFlag = true;

	private int viewportWidth;
	private int viewportHeight;
	private int surfaceWidth;
	private int surfaceHeight;

	private int rotationAngle = 0;
	private boolean motionCompensation = false;
	boolean flipY = false;
	boolean swapEyes = false;
	int frameCount = 0;
	/**
	 * -1 means no texture storage of a known size exists, so the next uploadTexture reallocates
	 * with texImage2D.
	 */
	int textureWidth = -1;
	int textureHeight = -1;
	/**
	 * Column-major 2x2 matrix, rebuilt from head roll in drawEye only when rotationAngle is
	 * nonzero.
	 */
	float rotationMatrix[] = new float[] { 1, 0, 
										   0, 1 };

	/**
	 * Starts with one permit and gains one more after every drawn frame in onDrawFrame.
	 */
	public Semaphore frameSemaphore = new Semaphore(1, false);

	public int getFrameCount() {
		return frameCount;
	}

	float motionX;
	float motionY;

	/**
	 * Keeps the config's arrays by reference, not as copies; quality, rotation sign, flipY and
	 * swapEyes are read only here and take effect in setupShaders.
	 */
	public DistortionRenderer(StreamManager manager, StreamConfig config) {
		this.manager = manager;
		this.rotationAngle = config.getFakeRollSign();
		this.motionCompensation = config.motionCompensation;
		this.quality = config.quality;
		this.screenWidth = config.displayBounds.width();
		this.screenHeight = config.displayBounds.height();
		
		this.leftLensCenter = config.lensCenter;
		this.leftScreenCenter = config.screenCenter;
		this.scale = config.scale;
		this.scaleIn = config.scaleIn;
		this.warp = config.warp;
		this.flipY = config.convertImage;
		this.swapEyes = config.invertSbs;

		this.pipeline = FramePipeline.getInstance(config.doubleBuffering);
	}
	
	/**
	 * Accumulates a tiny opposite offset per axis, for example x=10000 moves motionX by -0.01. An
	 * axis stops changing once its magnitude reaches 0.15, and it can overshoot by the last step,
	 * until decayMotion brings it back under.
	 */
	public void addMotion(float x, float y) {
		if (Math.abs(motionX) < 0.15)
			motionX -= x * 0.000001;
		if (Math.abs(motionY) < 0.15)
			motionY -= y * 0.000001;
	}

	/**
	 * Uploads the per-frame uniforms, then any pending parameters, then draws the quad; the
	 * program must already be in use, which setupShaders ensures.
	 */
	public void drawEye(int whichEye) {
		GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
		GlShaderUtil.checkGlError("glViewport");

		GLES20.glUniform2f(imageResLoc, textureWidth, textureHeight);
		// The shader splits the screen into left and right lens halves at screenRes.x / 2, so this
		// must match the viewport being drawn.
		GLES20.glUniform2f(screenResLoc, viewportWidth, viewportHeight);
		if (rotationAngle != 0) {
			double rads = SensorTracker.lastHead[5] * 0.015708;
			// The sign from getFakeRollSign mirrors the rotation direction.
			float sin = (float) Math.sin(rads) * rotationAngle;
			float cos = (float) Math.cos(rads);
			rotationMatrix[0] = cos;
			rotationMatrix[1] = sin;
			rotationMatrix[2] = -sin;
			rotationMatrix[3] = cos;
			GLES20.glUniformMatrix2fv(rotationMatrixLoc, 1, false, rotationMatrix, 0);
		}

		// Sent every frame, so setEyeFlag takes effect on the next draw without rebuilding the
		// shader.
		if (eyeFlag)
			GLES20.glUniform1i(eyeLoc, 1);
		else
			GLES20.glUniform1i(eyeLoc, 0);

		if (paramsDirty) {
			// Cleared first, so a change made during the upload is uploaded on the next frame.
			paramsDirty = false;
			uploadUniforms();
		}

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, /* first */0, /* count */4);
		// Blocks until the GPU has finished the draw before onDrawFrame counts the frame and
		// releases the semaphore.
		GLES20.glFinish();
	}

	/**
	 * Maps a numeric parameter id to one distortion value; unknown ids change nothing but still
	 * mark the uniforms dirty. Cases 1 to 12 store raw values, the screen centres shifted by -0.5.
	 * Cases 17 to 28 map a slider-style value onto the defaults.
	 */
	public void setParameter(int parameter, float value) {
		switch (parameter) {
		case 1:
			leftScreenCenter[0] = value - 0.5f;
			break;
		case 2:
			leftScreenCenter[1] = value - 0.5f;
			break;
		case 3:
			leftLensCenter[0] = value;
			break;
		case 4:
			leftLensCenter[1] = value;
			break;
		case 5:
			scale[0] = (value);
			break;
		case 6:
			scale[1] = (value);
			break;
		case 7:
			scaleIn[0] = (value);
			break;
		case 8:
			scaleIn[1] = (value);
			break;
		case 9:
			warp[0] = (value);
			break;
		case 10:
			warp[1] = (value);
			break;
		case 11:
			warp[2] = (value);
			break;
		case 12:
			warp[3] = (value);
			break;
		case 13:
			// reset to defaults
			leftScreenCenter = DEFAULT_SCREEN_CENTER.clone();
			leftLensCenter = DEFAULT_LENS_CENTER.clone();
			scale = DEFAULT_SCALE.clone();
			scaleIn = DEFAULT_SCALE_IN.clone();
			warp = DEFAULT_WARP.clone();
			break;
		// values relative to the defaults
		case 17:
			leftScreenCenter[0] = DEFAULT_SCREEN_CENTER[0] + (value - 0.5f);
			break;
		case 18:
			leftScreenCenter[1] = DEFAULT_SCREEN_CENTER[1] + (value - 0.5f);
			break;
		case 19:
			leftLensCenter[0] = DEFAULT_LENS_CENTER[0] + (value - 0.5f);
			break;
		case 20:
			leftLensCenter[1] = DEFAULT_LENS_CENTER[1] + (value - 0.5f);
			break;
		case 21:
			// value 0 gives the default 0.1 and value 1 gives 0.1 / 10 = 0.01, so a higher value
			// shrinks the output scale.
			scale[0] = DEFAULT_SCALE[0] / (1f + value * 9);
			break;
		case 22:
			scale[1] = DEFAULT_SCALE[1] / (1f + value * 9);
			break;
		case 23:
			// value 0.9 gives the default 2.45, value 0 gives 24.5, and value -0.1 would divide by
			// zero.
			scaleIn[0] = DEFAULT_SCALE_IN[0] / (0.1f + value);
			break;
		case 24:
			scaleIn[1] = DEFAULT_SCALE_IN[1] / (0.1f + value);
			break;
		case 25:
			// value 0 gives 2.3 + 0.5 * 2.3 * 6.5 = 9.775; this is the only warp term not centred
			// on value 0.5.
			warp[0] = DEFAULT_WARP[0] + (0.5f + value) * DEFAULT_WARP[0] * 6.5f;
			break;
		case 26:
			// value 0.5 keeps the default 0.22 and value 1 gives 0.22 + 0.5 * 2.2 = 1.32.
			warp[1] = DEFAULT_WARP[1] + (value - 0.5f) * DEFAULT_WARP[1] * 10f;
			break;
		case 27:
			// value 0 keeps 0.24 and value 1 gives 0.24 * 21 = 5.04.
			warp[2] = DEFAULT_WARP[2] + DEFAULT_WARP[2] * value * 20;
			break;
		case 28:
			// Clamped at 0, so any value up to 0.5 leaves the sixth-order term off; value 1 gives
			// 1.
			warp[3] = Math.max(0, DEFAULT_WARP[3] + (value - 0.5f) * 2);
			break;

		case 29:
			chromaAberration = value * 20;
			// Forced to 0 below the quality setting, which makes the shader skip its chroma
			// path.
			if (quality < 2)
				chromaAberration = 0;
			break;
		case 30:
			// value 0.5 gives 0, no brightness change.
			brightness = (float) (value - 0.5);
			break;
		case 31:
			// value 0.5 gives 1, which leaves colours unchanged in the shader's (c - 0.5) *
			// contrast + 0.5.
			contrast = (float) (value + 0.5);
			break;
		default:
			break;
		}
		paramsDirty = true;
	}

	/**
	 * glUniform writes to the program currently in use, so this runs only after glUseProgram in
	 * setupShaders or from drawEye.
	 */
	private void uploadUniforms() {
		// Pushes the distortion parameters to the shader uniforms
		GLES20.glUniform2f(leftCenterScreenLoc, leftScreenCenter[0], leftScreenCenter[1]);
		GLES20.glUniform2f(leftCenterLensLoc, leftLensCenter[0], leftLensCenter[1]);
		// The right eye mirrors the left horizontally: with defaults the lens centre 0.5 stays at
		// 0.5 and the screen centre 0 becomes 1. In the shader that 1 moves the right half's x
		// range of 1 to 2 back to 0 to 1.
		GLES20.glUniform2f(rightCenterScreenLoc, 1 - leftScreenCenter[0], leftScreenCenter[1]);
		GLES20.glUniform2f(rightCenterLensLoc, 1 - leftLensCenter[0], leftLensCenter[1]);
		GLES20.glUniform2f(scaleLoc, scale[0], scale[1]);
		GLES20.glUniform2f(scaleInLoc, scaleIn[0], scaleIn[1]);
		GLES20.glUniform4f(warpLoc, warp[0], warp[1], warp[2], warp[3]);
		GLES20.glUniform1f(chromaAberrationLoc, this.chromaAberration);
		GLES20.glUniform1f(brightnessLoc, this.brightness);
		GLES20.glUniform1f(contrastLoc, this.contrast);

	}

	public void setSurfaceSize(int width, int height) {
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		updateVertices();
	}

	/**
	 * Scales the quad along one axis by the ratio of viewport aspect to surface aspect. For
	 * example, a 1920x1080 surface (1.778) with a 1000x1000 viewport (1.0) gives 0.5625, so the y
	 * extent becomes ±0.5625. A ratio above 1 shrinks x by its inverse instead.
	 */
	private void updateVertices() {
		// Until setupShaders allocates the buffer there is nothing to update; it then fills the
		// buffer with QUAD_VERTICES and calls this again.
		if (vertexBuffer == null)
			return;
		float[] vertices = new float[] { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };

		float screenAspectRatio = ((float) surfaceWidth / (float) surfaceHeight);

		float imageAspectRatio = (float) viewportWidth / (float) viewportHeight;

		float aspectRatioFit = imageAspectRatio / screenAspectRatio;

		if (aspectRatioFit > 1.0f) {
			vertices[0] = -1f / aspectRatioFit;
			vertices[2] = 1f / aspectRatioFit;
			vertices[4] = -1f / aspectRatioFit;
			vertices[6] = 1f / aspectRatioFit;
		} else {
			vertices[1] = -(1.0f) * aspectRatioFit;
			vertices[3] = -(1.0f) * aspectRatioFit;
			vertices[5] = (1.0f) * aspectRatioFit;
			vertices[7] = (1.0f) * aspectRatioFit;
		}

		((Buffer) vertexBuffer.put(vertices)).position(0);

	}

	/**
	 * Copies the bitmap into the single texture. When the size matches the last good upload, it
	 * updates the existing storage in place; otherwise it recreates the texture. Any GL error or
	 * exception sets textureWidth to -1, so the next call starts over with a full allocation.
	 */
	public void uploadTexture(Bitmap texture) {
		// Load the texture
		try {
			boolean reallocate = (textureWidth != texture.getWidth() || textureHeight != texture.getHeight());
			if (reallocate) {
				// Deleting frees the name, and binding that now-unused name creates a new texture
				// object under the same id. The in-place path does not bind, so it relies on this
				// binding still being current.
				GLES20.glDeleteTextures(1, textureIds, 0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
				// Without mipmaps and with sizes that need not be powers of two, GLES2 samples the
				// texture only with these filters and edge clamping; else it reads black.
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			}
			// Holds the bitmap's monitor while GLUtils reads its pixels.
			synchronized (texture) {
				if (reallocate)
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, /* level */0, texture, /* border */0);
				else
					GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, /* level */0, /* xoffset */0, /* yoffset */0, texture);
				if (GlShaderUtil.checkGlError("Loading texture " + reallocate + " " + textureWidth + "x" + textureHeight + " " + texture.getWidth() + "x" + texture.getHeight())) {
					textureWidth = -1;
					return;
				}
			}
			GlShaderUtil.setDebugLogging(false);
			// Recorded only after a clean upload; this is the size the next call compares against
			// and the imageRes sent to the shader.
			this.textureWidth = texture.getWidth();
			this.textureHeight = texture.getHeight();
		} catch (Throwable t) {
			Log.w("trinuscb", "Didn't load texture " + t);
			t.printStackTrace();
			textureWidth = -1;
		}
	}

	/**
	 * Stores references, not copies, so later in-place edits show up in config.
	 */
	public void saveParams(StreamConfig config) {
		config.lensCenter = leftLensCenter;
		config.screenCenter = leftScreenCenter;
		config.scale = scale;
		config.scaleIn = scaleIn;
        config.warp = warp;
	}

	/**
	 * Read by drawEye on every frame.
	 */
	public void setEyeFlag(boolean eyeFlag) {
		this.eyeFlag = eyeFlag;
	}

	/**
	 * Runs once from the first onDrawFrame, with the GL context current. It fixes everything the
	 * shader text depends on: the rotation code and flipY are compiled in, and invertSBS is
	 * uploaded only here.
	 */
	public void setupShaders() {
		this.frameCount = 0;
		// On the first run vertexBuffer is still null, so this only stores the size; the buffer is
		// filled further down.
		setSurfaceSize(this.screenWidth, this.screenHeight);

		String isLeftHalf = "" + (screenWidth / 2 + ".0");
		// The three arguments fill the fragment template's %s slots in order. The rotation code is
		// included only when rotationAngle is nonzero, and flipY becomes the shader's red/blue
		// switch.
		String fragmentShader = String.format(FRAGMENT_PROGRAM_TEMPLATE, isLeftHalf,
			"" + (rotationAngle == 0 ? "" : "uv = (uv - 0.5) * rotation_matrix;uv += 0.5;\n"),
			flipY ? "       true\n" : "       false\n");

		program = GlShaderUtil.createProgram(
				String.format(VERTEX_PROGRAM_TEMPLATE, flipY ? "v_texcoord = vec2(a_texcoord.s, 1.0 - a_texcoord.t);" : "v_texcoord = a_texcoord;"), fragmentShader);
		// Each name must match a declaration in the templates. A uniform the compiler drops
		// returns -1, and GLES ignores glUniform calls on location -1 without error.
		eyeLoc = GLES20.glGetUniformLocation(program, "eye");
		invertSbsLoc = GLES20.glGetUniformLocation(program, "invertSBS");
		texSamplerLoc = GLES20.glGetUniformLocation(program, "tex_sampler");
		texCoordAttribLoc = GLES20.glGetAttribLocation(program, "a_texcoord");
		positionAttribLoc = GLES20.glGetAttribLocation(program, "a_position");

		leftCenterScreenLoc = GLES20.glGetUniformLocation(program, "left_center_screen");
		leftCenterLensLoc = GLES20.glGetUniformLocation(program, "left_center_lens");
		rightCenterScreenLoc = GLES20.glGetUniformLocation(program, "right_center_screen");
		rightCenterLensLoc = GLES20.glGetUniformLocation(program, "right_center_lens");
		scaleLoc = GLES20.glGetUniformLocation(program, "scale");
		scaleInLoc = GLES20.glGetUniformLocation(program, "scale_in");
		warpLoc = GLES20.glGetUniformLocation(program, "warp");
		imageResLoc = GLES20.glGetUniformLocation(program, "imageRes");
		screenResLoc = GLES20.glGetUniformLocation(program, "screenRes");
		chromaAberrationLoc = GLES20.glGetUniformLocation(program, "chroma_aberration");
		rotationMatrixLoc = GLES20.glGetUniformLocation(program, "rotation_matrix");
		motionOffsetLoc = GLES20.glGetUniformLocation(program, "motion_offset");
		brightnessLoc = GLES20.glGetUniformLocation(program, "brightness");
		contrastLoc = GLES20.glGetUniformLocation(program, "contrast");

		// Direct, native-order buffers of 4 bytes per float are required for GL to read client
		// vertex data.
		texCoordBuffer = ByteBuffer.allocateDirect(DEFAULT_TEXCOORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) texCoordBuffer.put(DEFAULT_TEXCOORDS)).position(0);

		vertexBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) vertexBuffer.put(QUAD_VERTICES)).position(0);
		updateVertices();

		// Generate the actual texture.
		GLES20.glGenTextures(1, textureIds, /* offset */0);
		GLES20.glDisable(GLES20.GL_DITHER);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glUseProgram(program);
		GlShaderUtil.checkGlError("glUseProgram");

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
		GLES20.glDisable(GLES20.GL_SAMPLE_ALPHA_TO_COVERAGE);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);

		// Set the vertex positions and texture coordinates.
		GLES20.glVertexAttribPointer(texCoordAttribLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(texCoordAttribLoc);
		GLES20.glVertexAttribPointer(positionAttribLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionAttribLoc);
		GlShaderUtil.checkGlError("vertex attribute setup");

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GlShaderUtil.checkGlError("glActiveTexture");
		// Ties the sampler to texture unit 0, the unit made active just above.
		GLES20.glUniform1i(texSamplerLoc, 0);

		uploadUniforms();

		// Byte row alignment lets bitmaps of any width upload without padded rows.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glUniform1i(invertSbsLoc, this.swapEyes ? 1 : 0);
		motionX = 0;
		motionY = 0;
	}

	/**
	 * Called from onSurfaceChanged; the size becomes both glViewport's extent and screenRes in
	 * drawEye.
	 */
	public void setViewportSize(int vw, int vh) {

		this.viewportWidth = vw;
		this.viewportHeight = vh;
		updateVertices();
	}

	Bitmap currentBitmap;
	private int invertSbsLoc;

	/**
	 * Uploads the given frame's bitmap as the texture and hands it back to the
	 * frame pipeline.
	 * 
	 * @param mCurrentFrame
	 */
	public void setBitmap(Bitmap mCurrentFrame) {
		synchronized (this) {
			if (mCurrentFrame != null) {
				// free up the local bitmap to be refilled
				if (currentBitmap != null)
					pipeline.returnBitmap(currentBitmap);
				currentBitmap = mCurrentFrame;
				if (currentBitmap != null && !currentBitmap.isRecycled()) {
					uploadTexture(currentBitmap);
					pipeline.returnBitmap(currentBitmap);
					currentBitmap = null;

				}
			}
		}
	}

	/**
	 * Shrinks both offsets by a factor of 1.2 per call, e.g. 0.12 then 0.1 then about 0.0833.
	 */
	public void decayMotion() {
		motionX /= 1.2f;
		motionY /= 1.2f;
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		synchronized (this) {
			if (initialized == false) {
				setupShaders();
				initialized = true;
			}
			// When compensation is off the offset is never uploaded and stays at the zero a
			// uniform has after linking.
			if (motionCompensation) {
				GLES20.glUniform2f(motionOffsetLoc, motionX, motionY);
			}
			drawEye(0);
			frameCount++;
			frameSemaphore.release();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		setViewportSize(width,height);
	}
}
