package kr.welletia.common.controller;

/**
 * Called by VideoController from its stream thread.
 */
public interface iPetroneFPVListener {
	// a new frame is in VideoController.bitmapFPV
	void updateFrame();

	// the stream is up and bitmapFPV holds its first frame
	void connectionCompleteFPV();
}
