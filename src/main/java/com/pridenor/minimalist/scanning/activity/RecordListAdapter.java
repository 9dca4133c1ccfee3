/*
 * Binds each saved recording to a row that shows its name, date and formatted duration. It wires
 * the row's play and convert buttons to listeners that reach back to the owning activity and its
 * conversion result launcher.
 */
package com.pridenor.minimalist.scanning.activity;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.entity.AudioModel;
import com.pridenor.minimalist.scanning.util.AppUtils;

import java.util.List;

public final class RecordListAdapter extends BaseQuickAdapter<AudioModel, BaseViewHolder> {
	final RecordListActivity activity;
	final ActivityResultLauncher<Intent> launcher;

	RecordListAdapter(RecordListActivity recordListActivity, ActivityResultLauncher<Intent> activityResultLauncher, int layoutResId) {
		// No initial data is passed; rows arrive through setList from
		// RecordListActivity.loadRecords.
		super(layoutResId, (List) null);
		this.activity = recordListActivity;
		this.launcher = activityResultLauncher;
	}

	@Override
	protected void convert(BaseViewHolder baseViewHolder, AudioModel audioModel) {
		baseViewHolder.setText(R.id.tv_name, audioModel.getName());
		baseViewHolder.setText(R.id.tv_date, audioModel.getDate());
		baseViewHolder.setText(R.id.tv_record_time, AppUtils.formatDuration(audioModel.getTime()));
		// New listeners are created on every bind because holders are reused for other records.
		// The play listener keeps the holder so it can read the holder's current adapter position
		// when tapped.
		baseViewHolder.getView(R.id.iv_play).setOnClickListener(new ItemPlayClickListener(this, baseViewHolder, audioModel));
		baseViewHolder.getView(R.id.iv_conversion).setOnClickListener(new ItemConvertClickListener(this, audioModel));
	}
}
