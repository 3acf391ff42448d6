/*
 * Wraps every prepared listener so the MediaPlayer is set to zero volume before the caller's own
 * listener runs.
 */
package com.jalreza.de.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A video view that plays without sound: the question videos have none to offer.
 */
public class MutedVideoView extends VideoView {

	public MutedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		// The wrapper is installed even for a null listener, so a video is muted with no listener
		// set. The mute comes first, so the caller's code still runs afterwards.
		super.setOnPreparedListener(player -> {
			player.setVolume(0f, 0f);
			if (listener != null) {
				listener.onPrepared(player);
			}
		});
	}

	public void stopVideo() {
		stopPlayback();
	}
}
