/*
 * Stand-in for the maker's video renderer, which is not rebuilt here: a plain GLSurfaceView with
 * no renderer and no decoder behind it. It keeps the members the app calls; since nothing decodes,
 * nothing reports a picture size by itself, and reportPictureSize hands one to the listener as the
 * decoder would once it had parsed a stream.
 */
package com.evmero.dvbcodec.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class VideoGLSurfaceView extends GLSurfaceView {

	/** No decoder, so no pipe to hand out. */
	private static final int NO_PIPE = -1;

	public interface OnSizeEventListener {
		void onSize(int w, int h, int nPicNum, int nPicDen);
	}

	private OnSizeEventListener mListener;

	public VideoGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEventListener(OnSizeEventListener listener) {
		mListener = listener;
	}

	/**
	 * 1 asks for the write end of the decoder pipe, 0 releases it. With no decoder there is no
	 * pipe, so both give NO_PIPE.
	 */
	public static int ChangeChannel(int on, VideoGLSurfaceView view) {
		return NO_PIPE;
	}

	/** Hands the listener a picture of w x h with the picture aspect nPicNum:nPicDen. */
	public void reportPictureSize(int w, int h, int nPicNum, int nPicDen) {
		if (mListener != null) {
			mListener.onSize(w, h, nPicNum, nPicDen);
		}
	}
}
