/*
 * Measures the main thread's frame rate with Choreographer. start arms a frame callback that
 * re-posts itself. Each call to doFrame counts a frame, and once a second has passed it hands
 * frames per second to the listener and restarts the count. start and stop post their work to the
 * main looper, so state changes and Choreographer calls happen on the thread whose frames are
 * counted.
 */
package com.lanrevel.androidbackdoorunity;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

/**
 * Counts the frames drawn on the main thread and reports the frame rate to its listener once a
 * second, until stopped.
 */
public class FpsGetter implements Choreographer.FrameCallback {

	/**
	 * One second in nanoseconds: the reporting period.
	 */
	private static final long INTERVAL_NANOS = 1000000000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private FpsListener listener;
	private boolean running;
	private long startNanos;
	private int frames;

	public FpsGetter listener(FpsListener listener) {
		this.listener = listener;
		return this;
	}

	public void start() {
		// Choreographer.getInstance is per looper thread; posting makes it the main thread's
		// instance.
		handler.post(new Runnable() {
			@Override
			public void run() {
				running = true;
				startNanos = 0;
				frames = 0;
				Choreographer.getInstance().postFrameCallback(FpsGetter.this);
			}
		});
	}

	public void stop() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				running = false;
				Choreographer.getInstance().removeFrameCallback(FpsGetter.this);
			}
		});
	}

	@Override
	public void doFrame(long frameTimeNanos) {
		if (!running) return;
		// The first frame after start only sets the time base. For example, 60 later frames over
		// 1.0e9 ns report 60 * 1e9 / 1e9 = 60.0.
		if (startNanos == 0) {
			startNanos = frameTimeNanos;
		} else {
			frames++;
			long elapsed = frameTimeNanos - startNanos;
			if (elapsed >= INTERVAL_NANOS) {
				if (listener != null) listener.response(frames * 1e9 / elapsed);
				startNanos = frameTimeNanos;
				frames = 0;
			}
		}
		// A frame callback fires once, so each frame re-posts it to keep counting.
		Choreographer.getInstance().postFrameCallback(this);
	}
}
