package com.landato.trinus.display;

import com.landato.trinus.StreamConfig;
import com.landato.trinus.StreamManager;

/**
 * Receives the decoded stream. onFrameSize reports dimensions as columns and rows.
 */
public interface FramePlayer {

	public void initialize(StreamManager streamManager,StreamConfig displayProperties);

	public void start();

	public void stop();

	public void onFrameSize(int cols, int rows);

	public int getFrames();

}
