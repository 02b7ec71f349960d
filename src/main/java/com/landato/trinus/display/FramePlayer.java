package com.landato.trinus.display;

import com.landato.trinus.StreamConfig;
import com.landato.trinus.StreamManager;

/**
 * Receives the decoded stream. adjust carries a server command and its parameter.
 */
public interface FramePlayer {

	public void init(StreamManager streamManager,StreamConfig config);

	public void start();

	public void stop();

	public void adjust(int control, int value);

	public int getFrames();

}
