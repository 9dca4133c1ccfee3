/*
 * When a row's audio finishes, this clears the activity's playing position and puts that row's
 * icon back to the play image. The player itself is not stopped here.
 */
package com.pridenor.minimalist.scanning.activity;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	final ItemPlayClickListener playClickListener;

	PlaybackCompletionListener(ItemPlayClickListener itemPlayClickListener) {
		this.playClickListener = itemPlayClickListener;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaPlayer) {
		RecordListActivity.resetPlayState(this.playClickListener.adapter.activity);
	}
}
