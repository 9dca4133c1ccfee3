/*
 * Toggles playback for one list row and keeps the activity's playingPosition and currentPlayIcon
 * in step with the shared AudioPlayer. Tapping the playing row stops it, and tapping another row
 * stops the old one first.
 */
package com.pridenor.minimalist.scanning.activity;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.entity.AudioModel;
import com.pridenor.minimalist.scanning.helper.AudioPlayer;

final class ItemPlayClickListener implements View.OnClickListener {
	final RecordListAdapter adapter;
	final BaseViewHolder holder;
	final AudioModel model;

	ItemPlayClickListener(RecordListAdapter recordListAdapter, BaseViewHolder baseViewHolder, AudioModel audioModel) {
		this.adapter = recordListAdapter;
		this.holder = baseViewHolder;
		this.model = audioModel;
	}

	@Override
	public final void onClick(View view) {
		if (RecordListActivity.getPlayingPosition(this.adapter.activity) > -1) {
			// tapping the item that is already playing only stops it
			if (RecordListActivity.getPlayingPosition(this.adapter.activity) == this.holder.getAdapterPosition()) {
				this.adapter.activity.stopPlayback();
				return;
			}
			// Stopping resets the previous row's icon through currentPlayIcon, so it must run
			// before setPlayIcon replaces that field. For example, with row 2 playing, a tap on
			// row 5 first puts row 2 back to the play image, and then row 5 becomes current.
			this.adapter.activity.stopPlayback();
		}
		RecordListActivity.setPlayIcon(this.adapter.activity, (ImageView) this.holder.getView(R.id.iv_play));
		AudioPlayer instance = AudioPlayer.getInstance();
		// This covers the player still running while no row is marked as playing. In that case the
		// player is stopped and this row's icon is reset instead of starting playback.
		if (instance.isPlaying()) {
			this.adapter.activity.stopPlayback();
			return;
		}
		RecordListActivity.setPlayingPosition(this.adapter.activity, this.holder.getAdapterPosition());
		// The position is read from the holder at tap time, so it matches the row as currently
		// bound.
		AudioPlayer.getInstance().play(this.model.getPath(), new PlaybackCompletionListener(this));
		ImageView playIcon = RecordListActivity.getPlayIcon(this.adapter.activity);
		if (playIcon != null) {
			playIcon.setImageResource(R.mipmap.ic_record_pause);
		}
	}
}
