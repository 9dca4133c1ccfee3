/*
 * Handles a tap on a row's convert button. It copies the record's path and name into a picker
 * MediaModel, reads the file size from disk, and launches the ToTextActivity intent through the
 * adapter's result launcher. RecordListActivity.onConversionResult receives the outcome.
 */
package com.pridenor.minimalist.scanning.activity;

import android.view.View;

import com.doris.media.picker.model.MediaModel;
import com.pridenor.minimalist.scanning.entity.AudioModel;
import com.pridenor.minimalist.scanning.helper.FileUtils;

import java.io.File;

final class ItemConvertClickListener implements View.OnClickListener {
	final RecordListAdapter adapter;
	final AudioModel audioModel;

	ItemConvertClickListener(RecordListAdapter recordListAdapter, AudioModel model) {
		this.adapter = recordListAdapter;
		this.audioModel = model;
	}

	@Override
	public final void onClick(View view) {
		MediaModel mediaModel = new MediaModel();
		mediaModel.setPath(this.audioModel.getPath());
		mediaModel.setName(this.audioModel.getName());
		mediaModel.setType(3);
		// The size is read from the file when the button is tapped; it is not taken from the
		// record.
		mediaModel.setSize(FileUtils.getFileSize(new File(mediaModel.getPath())));
		RecordListAdapter recordListAdapter = this.adapter;
		recordListAdapter.launcher.launch(ToTextActivity.Companion.createMediaIntent(RecordListActivity.getContext(recordListAdapter.activity), mediaModel));
	}
}
