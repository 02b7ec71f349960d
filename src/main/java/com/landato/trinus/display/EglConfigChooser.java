/*
 * Picks the EGL framebuffer configuration for a GLSurfaceView. chooseConfig asks EGL for every
 * config with at least 4-bit red, green and blue that can render OpenGL ES 2, then
 * findMatchingConfig scans that list against the sizes given to the constructor. If nothing
 * matches, the requested sizes are overwritten with RGB565 and no depth or stencil, and the list
 * is scanned again. StreamManager shows the user a status note on fallback and an error when no
 * config is found.
 */
package com.landato.trinus.display;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.widget.Toast;

import com.landato.trinus.StreamManager;
import com.landato.trinus.test.R;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
	
	/**
	 * Out-parameter reused by every eglGetConfigAttrib call, so each value has to be read before
	 * the next query overwrites it.
	 */
	private int[] attribValue = new int[1];
	private static int glesVersionBit = EGL14.EGL_OPENGL_ES2_BIT;
	/**
	 * Requested sizes in bits: red, green and blue must match exactly, depth and stencil are lower
	 * bounds. chooseConfig overwrites them on fallback, so later calls on the same instance use
	 * the RGB565 values.
	 */
	protected int redBits;
	protected int greenBits;
	protected int blueBits;
	protected int alphaBits;
	protected int depthBits;
	protected int stencilBits;
	StreamManager streamManager;

	// Minimum RGB sizes and the renderable type (EGL_OPENGL_ES2_BIT) requested from EGL
	private static int[] configAttribs = {
		 	EGL10.EGL_RED_SIZE,4,
		 	EGL10.EGL_GREEN_SIZE,4,
		 	EGL10.EGL_BLUE_SIZE,4,
		 	EGL10.EGL_RENDERABLE_TYPE,glesVersionBit,
	        EGL10.EGL_NONE
	};
	
	   public EglConfigChooser(StreamManager streamManager,int r, int g, int b, int a, int depth, int stencil) {
		      this.redBits = r;
		      this.greenBits = g;
		      this.blueBits = b;
		      this.alphaBits = a;
		      this.depthBits = depth;
		      this.stencilBits = stencil;
		      this.streamManager=streamManager;
		   }

		   /**
		    * Reads a config attribute, falling back to the default value if the query fails.
		    */
		   private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
		      // When the query fails, attribValue is left as it was and the caller's default (0
		      // here) is returned instead.
		      if (egl.eglGetConfigAttrib(display, config, attribute, attribValue)) {
		         return attribValue[0];
		      }
		      return defaultValue;
		   }

		   /**
		    * Finds the first config with at least the requested depth and stencil sizes
		    * and exactly the requested RGB sizes.
		    */
		   public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
		      for (EGLConfig config : configs) {
		         // Depth and stencil are checked first, so configs rejected there never get their
		         // colour sizes queried. Example: with a request of 8/8/8, depth 16, stencil 0, a
		         // config with 8/8/8 and depth 24 matches, 8/8/8 with depth 0 fails, and 5/6/5
		         // with depth 24 fails on colour.
		         int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
		         int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
		         if ((d >= depthBits) && (s >= stencilBits)) {
		            int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
		            int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
		            int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
		            if ((r == redBits) && (g == greenBits) && (b == blueBits) ){
		               return config;
		            }
		         }
		      }
		      // Reached when no config qualifies, and also when the array is empty.
		      return null;
		   }

		   @Override
		   public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		      int[] numConfig = new int[1];
		      // Passing a null array with size 0 only stores the number of matching configs in
		      // numConfig, which sizes the array filled by the second call.
		      egl.eglChooseConfig(display, configAttribs, null, 0, numConfig);

		      if (numConfig[0] <= 0) {
		          streamManager.showMessageRes(R.string.betterQualityOpenGLError, null, true,false);
		          return null;
		      }

		      // A positive count here guarantees a non-empty array for the two scans below.
		      EGLConfig[] configs = new EGLConfig[numConfig[0]];
		      egl.eglChooseConfig(display, configAttribs, configs, numConfig[0], numConfig);
		      EGLConfig config = findMatchingConfig(egl, display, configs);
		      if (config == null) {
		            // fall back to RGB565 without depth or stencil
		            redBits=5;
		            greenBits=6;
		            blueBits=5;
		            alphaBits=0;
		    	    depthBits=0;
		    	    stencilBits=0;
		            config = findMatchingConfig(egl, display, configs);
		            if(config!=null){
		            	streamManager.showStatus(R.string.betterQualityOpenGLNoMatch, Toast.LENGTH_LONG);
		            }
		      }
		      // Both scans failed, so the error is shown and null goes back to GLSurfaceView.
		      if (config == null) {
		         streamManager.showMessageRes(R.string.betterQualityOpenGLError, null, true,false);
		      }
		      return config;
		   }

}
