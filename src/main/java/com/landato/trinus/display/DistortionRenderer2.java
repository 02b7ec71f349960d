/*
 * Draws a full-screen quad textured from a SurfaceTexture and bends it per eye with a radial
 * polynomial in the fragment shader, giving a left and a right image side by side.
 * onSurfaceCreated builds the program, looks up its attribute and uniform locations, uploads the
 * distortion values, and creates the external texture and its SurfaceTexture; only after that does
 * getSurface hand out a Surface for a producer to draw into. Each produced frame sets
 * frameAvailable through onFrameAvailable, and onDrawFrame latches the newest image and its
 * transform under the same lock before drawing. Distortion values can be nudged from another
 * thread, and the volatile dirty flag makes the GL thread re-upload them on its next frame.
 */
package com.landato.trinus.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.landato.trinus.StreamConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * One object is both the SurfaceTexture's frame listener and the GLSurfaceView renderer, so frame
 * arrival and drawing share the lock on this instance.
 */
@SuppressLint("NewApi")
public class DistortionRenderer2 implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {

	private static String logTag = "VideoRender";
	/**
	 * A SurfaceTexture can only write into an external OES texture, which matches the
	 * samplerExternalOES in the fragment shader.
	 */
	private static int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

	
	/**
	 * Defaults cover the left eye only; uploadUniforms mirrors the x values for the right eye, and
	 * the working fields get clones so neither nudges nor resets alter these arrays.
	 */
	private static final float[] defaultLeftScreenCenter = new float[] { 0.5f, 0.5f };
	private static final float[] defaultLeftLensCenter = new float[] { 0.5363248f, 0.5f };
	private static final float[] defaultScale = new float[] { 0.1469278f, 0.23f};
	private static final float[] defaultScaleIn = new float[] { 2.45f, 1.7f };
	private static final float[] defaultWarp = new float[] { 2.3f, 0.22f, 0.24f, 0.0f };
	
	
	/**
	 * Four vertices drawn as a triangle strip cover clip space from -1 to 1; each row has five
	 * floats, so the stride is 20 bytes and U,V start at float index 3.
	 */
	private final float[] vertexData = {
			// X, Y, Z, U, V
			-1.0f, -1.0f, 0, 0.f, 0.f,
			 1.0f, -1.0f, 0,  1.f, 0.f,
			-1.0f,  1.0f, 0, 0.f, 1.f,
			 1.0f,  1.0f, 0,  1.f, 1.f,
	};


	
	/**
	 * uMVPMatrix is set to identity every frame, so positions pass through unchanged, while
	 * uSTMatrix carries the SurfaceTexture transform that maps U,V into the current image.
	 */
	private final String vertexShaderSource =
			"uniform mat4 uMVPMatrix;\n"
					+ "uniform mat4 uSTMatrix;\n"
					+ "attribute vec4 aPosition;\n"
					+ "attribute vec4 aTextureCoord;\n"
					+ "varying vec2 v_texcoord;\n"
					+ "void main() {\n"
					+ "  gl_Position = uMVPMatrix * aPosition;\n"
					+ "  v_texcoord = (uSTMatrix * aTextureCoord).xy;\n"
					+ "}\n";
	
	// The %s placeholder is filled with the horizontal split coordinate in onSurfaceCreated
	private final String fragmentShaderSource =
					"#extension GL_OES_EGL_image_external : require\n"
					+ "precision mediump float;\n"
					+ "precision mediump int;\n"
					+ "uniform samplerExternalOES tex_sampler;\n"
					+ "uniform int eye;\n"
					+ "uniform vec2 left_center_screen;\n"
					+ "uniform vec2 left_center_lens;\n"
					+ "uniform vec2 right_center_screen;\n"
					+ "uniform vec2 right_center_lens;\n"
					+ "uniform vec2 scale;\n"
					+ "uniform vec2 scale_in;\n"
					+ "uniform vec4 warp;\n"
					+ "varying vec2 v_texcoord;\n"
					+ "vec2 divider = vec2(2, 1);\n"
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
					+ "   vec2 LensCenter;\n"
					+ "   vec2 ScreenCenter;\n"
					+ "   vec2 text_coord;\n"
					+ "   vec2 offset;\n"
					+ "   vec2 multiplier;\n"
					+ "   if (eye == 0){\n"
					+ "     if (v_texcoord.x < 0.5){\n"
					+ "       multiplier = vec2(2.0, 1.0);\n"
					+ "       offset = vec2(0.0, 0.0);\n"
					+ "       LensCenter = left_center_lens;\n"
					+ "       ScreenCenter = left_center_screen;\n"
					+ "       text_coord = v_texcoord * multiplier;\n"
					+ "     }else{\n"
					+ "       multiplier = vec2(2.0, 1.0);\n"
					+ "       offset = vec2(0.5, 0.0);\n"
					+ "       LensCenter = right_center_lens;\n"
					+ "       ScreenCenter = right_center_screen ;\n"
					+ "       text_coord = (v_texcoord - offset) * multiplier;\n"
					+ "     }\n"
					+ "   }else{\n"
					+ "     multiplier = vec2(1.0, 1.0);\n"
					+ "     offset = vec2(0.0, 0.0);\n"
					+ "     if (gl_FragCoord.x < %s){\n"
					+ "   \t  LensCenter = left_center_lens;ScreenCenter = left_center_screen;\n"
					+ "       text_coord = v_texcoord * vec2(2.0, 1.0);\n"
					+ "     }else{\n"
					+ "   \t  LensCenter = right_center_lens;ScreenCenter = right_center_screen;\n"
					+ "       text_coord = (v_texcoord - vec2(0.5, 0.0)) * vec2(2.0, 1.0);\n"
					+ "     }\n"
					+ "   }\n"
					+ "   vec2 uv = Distort(text_coord, LensCenter);//* vec2(0.5, 1.0);\n"
					+ "   if (any(notEqual(clamp(uv, ScreenCenter-vec2(0.5,0.5), ScreenCenter+vec2(0.5, 0.5)) - uv, vec2(0.0, 0.0))))\n"
					+ "       gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n"
					+ "   else\n"
					+ "   \tgl_FragColor = texture2D(tex_sampler, uv / multiplier + offset);// + vec2(0.1, 0));\n"
					+ "}";


	/**
	 * Locations are looked up once in onSurfaceCreated and belong to the program built there.
	 */
	private int positionLocation;
	private int textureCoordLocation;
	private int mvpMatrixLocation;
	private int stMatrixLocation;
	private int leftScreenCenterLocation;
	private int leftLensCenterLocation;
	private int rightScreenCenterLocation;
	private int rightLensCenterLocation;
	private int scaleLocation;
	private int scaleInLocation;
	private int warpLocation;
	private int eyeLocation;

	private int program;
	private int textureId;
	private SurfaceTexture surfaceTexture;
	private FloatBuffer vertexBuffer;
	private float[] mvpMatrix = new float[16];
	/**
	 * Identity from the constructor until the first frame is latched, so the first draws sample
	 * with an untransformed U,V.
	 */
	private float[] stMatrix = new float[16];
	/**
	 * Guarded by the monitor on this: set on the producer's callback thread, cleared on the GL
	 * thread.
	 */
	private boolean frameAvailable = false;
	private float[] leftScreenCenter = defaultLeftScreenCenter.clone();
	private float[] leftLensCenter = defaultLeftLensCenter.clone();
	private float[] scale = defaultScale.clone();
	private float[] scaleIn = defaultScaleIn.clone();
	private float[] warp = defaultWarp.clone();
	/**
	 * width fixes the pixel column where the shader splits the eyes when eye is 1.
	 */
	int width;
	int height;
	/**
	 * true sends eye 1 to the shader, which picks the half by screen pixel; false sends eye 0,
	 * which picks it by texture coordinate.
	 */
	boolean rightEye = false;
	/**
	 * Written by nudgeParameter on any thread and read in onDrawFrame, hence volatile.
	 */
	volatile boolean uniformsDirty = false;
	boolean surfaceReady = false;

	public DistortionRenderer2(Context context, int width, int height, boolean rightEye){
		this.width = width;
		this.height = height;
		this.rightEye = rightEye;

		// Vertex data goes into a direct buffer in native byte order, four bytes per float,
		// because glVertexAttribPointer reads client arrays from native memory.
		vertexBuffer = ByteBuffer
				.allocateDirect(vertexData.length
						* 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		((Buffer) vertexBuffer.put(vertexData)).position(0);
		Matrix.setIdentityM(stMatrix, 0);

	}

	/**
	 * Reads a single pending GL error and turns it into a RuntimeException, so any GL error aborts
	 * the current renderer call.
	 */
	private void checkGlError(String op) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			String msg = op + ": glError " + error;
			Log.e(logTag, msg);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Needs the program current. The right eye gets x mirrored about 0.5 and y copied: the default
	 * lens x 0.5363248 becomes 0.4636752.
	 */
	private void uploadUniforms(){
		GLES20.glUniform2f(leftScreenCenterLocation, leftScreenCenter[0],
				leftScreenCenter[1]);
		GLES20.glUniform2f(leftLensCenterLocation, leftLensCenter[0],
				leftLensCenter[1]);
		GLES20.glUniform2f(rightScreenCenterLocation, 1.0f-leftScreenCenter[0],
				leftScreenCenter[1]);
		GLES20.glUniform2f(rightLensCenterLocation, 1.0f-leftLensCenter[0],
				leftLensCenter[1]);
		GLES20.glUniform2f(scaleLocation, scale[0], scale[1]);
		GLES20.glUniform2f(scaleInLocation, scaleIn[0], scaleIn[1]);
		// In the shader, a point's offset from the lens center is multiplied by scale_in, then by
		// warp.x + warp.y·r² + warp.z·r⁴ + warp.w·r⁶, then by scale. With the defaults, the
		// left-eye point at x 1.0 gives theta.x 1.136, rSq 1.2905, a factor of about 2.984 and
		// uv.x about 1.034. That lies outside the box of ±0.5 around the screen center, so it is
		// drawn black.
		GLES20.glUniform4f(warpLocation, warp[0], warp[1], warp[2], warp[3]);
	}
	/**
	 * Returns null until onSurfaceCreated has finished; after that, each call wraps whichever
	 * SurfaceTexture was created last in a new Surface.
	 */
	public Surface getSurface() {
		if (!surfaceReady)
			return null;


		System.out.println("Giving surface");
		Surface s = new Surface(surfaceTexture);
		return s;
	}

	// Adjusts one distortion parameter by delta (1-12), or restores all defaults (13)
	public void nudgeParameter(int selected, float delta) {


		// Cases 1–12 accept a step only if the result stays strictly between 0 and 4. For example,
		// warp[3] at 0 rejects every negative delta, and scale[0] at 0.1469278 rejects -0.2. A
		// rejected step leaves the value unchanged.
		switch (selected) {
			case 1:
				if (leftScreenCenter[0] + delta > 0
						&& leftScreenCenter[0] + delta < 4.0f)
					leftScreenCenter[0] += delta;
				break;
			case 2:
				if (leftScreenCenter[1] + delta > 0
						&& leftScreenCenter[1] + delta < 4.0f)
					leftScreenCenter[1] += delta;
				break;
			case 3:
				if (leftLensCenter[0] + delta > 0
						&& leftLensCenter[0] + delta < 4.0f)
					leftLensCenter[0] += delta;
				break;
			case 4:
				if (leftLensCenter[1] + delta > 0
						&& leftLensCenter[1] + delta < 4.0f)
					leftLensCenter[1] += delta;
				break;
			case 5:
				if (scale[0] + delta > 0
						&& scale[0] + delta < 4.0f)
					scale[0] += delta;
				break;
			case 6:
				if (scale[1] + delta > 0
						&& scale[1] + delta < 4.0f)
					scale[1] += delta;
				break;
			case 7:
				if (scaleIn[0] + delta > 0
						&& scaleIn[0] + delta < 4.0f)
					scaleIn[0] += delta;
				break;
			case 8:
				if (scaleIn[1] + delta > 0
						&& scaleIn[1] + delta < 4.0f)
					scaleIn[1] += delta;
				break;
			case 9:
				if (warp[0] + delta > 0
						&& warp[0] + delta < 4.0f)
					warp[0] += delta;
				break;
			case 10:
				if (warp[1] + delta > 0
						&& warp[1] + delta < 4.0f)
					warp[1] += delta;
				break;
			case 11:
				if (warp[2] + delta > 0
						&& warp[2] + delta < 4.0f)
					warp[2] += delta;
				break;
			case 12:
				if (warp[3] + delta > 0
						&& warp[3] + delta < 4.0f)
					warp[3] += delta;
				break;
			case 13:
				// Fresh clones keep later nudges out of the default arrays; arrays already handed
				// out by copyParamsTo keep their old values.
				leftScreenCenter = defaultLeftScreenCenter.clone();
				leftLensCenter = defaultLeftLensCenter.clone();
				scale = defaultScale.clone();
				scaleIn = defaultScaleIn.clone();
				warp = defaultWarp.clone();
				break;
			default:
				break;
		}
		// Set for every selector, unknown ones included, which only costs one extra upload.
		uniformsDirty = true;
	}

	/**
	 * Hands over the live array references, not copies. Nudges 1–12 made later therefore show up
	 * in sc, while a reset with 13 swaps in new arrays that sc does not see. The centers passed
	 * are the left eye's.
	 */
	public void copyParamsTo(StreamConfig sc) {

		sc.screenCenter = leftScreenCenter;
		sc.lensCenter = leftLensCenter;
		sc.scale = scale;
		sc.scaleIn = scaleIn;
		sc.warp = warp;

	}


	@Override
	public void onDrawFrame(GL10 gl) {

		// Latching uses the same lock as onFrameAvailable. updateTexImage must run on the thread
		// that owns the GL context, which is this callback, and it takes the newest queued image.
		synchronized (this) {
			if (frameAvailable) {
				surfaceTexture.updateTexImage();
				surfaceTexture.getTransformMatrix(stMatrix);
				frameAvailable = false;
			}
		}

                GLES20.glUseProgram(program);
                checkGlError("glUseProgram");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(textureTarget, textureId);

          ((Buffer) vertexBuffer).position(0);
                // Position reads X,Y,Z from float 0 with a 20-byte stride.
                GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false,
                        5 * 4, vertexBuffer);
                checkGlError("glVertexAttribPointer maPosition");
                GLES20.glEnableVertexAttribArray(positionLocation);
                checkGlError("glEnableVertexAttribArray maPositionHandle");
          ((Buffer) vertexBuffer).position(3);
                // Moving the buffer to float 3 makes the same stride read U,V.
                GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT,
                        false, 5 * 4, vertexBuffer);
                checkGlError("glVertexAttribPointer maTextureHandle");
                GLES20.glEnableVertexAttribArray(textureCoordLocation);
                checkGlError("glEnableVertexAttribArray maTextureHandle");
        // Identity leaves the quad filling the viewport.
        Matrix.setIdentityM(mvpMatrix, 0);

                GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
                GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, stMatrix, 0);
		// eye is sent on every frame, unlike the distortion values, which are sent only when
		// dirty.
		if (rightEye)
			GLES20.glUniform1i(eyeLocation, 1);
		else
			GLES20.glUniform1i(eyeLocation, 0);

		if (uniformsDirty){
			// Cleared first, so a nudge made during the upload is uploaded on the next frame.
			uniformsDirty = false;
			uploadUniforms();
		}

		GLES20.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
		// Blocks until the GPU has finished this draw before returning.
		GLES20.glFinish();


	}
	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
		frameAvailable = true;
	}

	/**
	 * The viewport and the split column are left as they are; the split stays at the width given
	 * to the constructor.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The split is written as a float literal from integer division, so width 1920 and width
		// 1921 both give 960.0. It is only read when eye is 1.
		program = GlShaderUtil.createProgram(vertexShaderSource, String.format(fragmentShaderSource, width/2+".0"));
		// The program has to be current before the glUniform calls in uploadUniforms below.
		GLES20.glUseProgram(program);
		GlShaderUtil.checkGlError("glUseProgram");

		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		checkGlError("glGetAttribLocation aPosition");
		// A missing attribute or matrix uniform stops setup with an exception.
		if (positionLocation == -1) {
			throw new RuntimeException(
					"Could not get attrib location for aPosition");
		}
		textureCoordLocation = GLES20.glGetAttribLocation(program,
				"aTextureCoord");
		checkGlError("glGetAttribLocation aTextureCoord");
		if (textureCoordLocation == -1) {
			throw new RuntimeException(
					"Could not get attrib location for aTextureCoord");
		}

		mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		checkGlError("glGetUniformLocation uMVPMatrix");
		if (mvpMatrixLocation == -1) {
			throw new RuntimeException(
					"Could not get attrib location for uMVPMatrix");
		}

		stMatrixLocation = GLES20.glGetUniformLocation(program, "uSTMatrix");
		checkGlError("glGetUniformLocation uSTMatrix");
		if (stMatrixLocation == -1) {
			throw new RuntimeException(
					"Could not get attrib location for uSTMatrix");
		}

		// These eight locations are not checked; by the GL standard, glUniform calls with location
		// -1 are ignored.
		eyeLocation = GLES20.glGetUniformLocation(program,  "eye");
		leftScreenCenterLocation = GLES20.glGetUniformLocation(program,  "left_center_screen");
		leftLensCenterLocation = GLES20.glGetUniformLocation(program,  "left_center_lens");
		rightScreenCenterLocation = GLES20.glGetUniformLocation(program,  "right_center_screen");
		rightLensCenterLocation = GLES20.glGetUniformLocation(program,  "right_center_lens");
		scaleLocation = GLES20.glGetUniformLocation(program,  "scale");
		scaleInLocation = GLES20.glGetUniformLocation(program,  "scale_in");
		warpLocation = GLES20.glGetUniformLocation(program,  "warp");
		// The initial upload sends the current values, including any nudges made before the
		// context existed.
		uploadUniforms();


			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);

			textureId = textures[0];
			GLES20.glBindTexture(textureTarget, textureId);
			checkGlError("glBindTexture mTextureID");

			GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);


			// A recreated GL context makes a new texture, so the previous SurfaceTexture is freed.
			if (surfaceTexture != null) surfaceTexture.release();
			// A new SurfaceTexture is bound to the new texture, with this object listening for its
			// frames.
			surfaceTexture = new SurfaceTexture(textureId);
			surfaceTexture.setOnFrameAvailableListener(this);
			// Clearing the flag under the lock drops any frame signalled before this texture
			// existed.
			synchronized (this) {
				frameAvailable = false;
			}
			System.out.println("Surface created");
		// Set last, so getSurface can only see a fully created SurfaceTexture.
		surfaceReady = true;
	}
}
