/*
 * Lists saved recordings newest first and lets each row play its audio or send it for conversion
 * to text. Playback state is held in two fields, playingPosition (-1 when nothing plays) and
 * currentPlayIcon, which the row listeners read and write through the static accessors; the single
 * AudioPlayer instance does the playing. Playback stops on pause, when the playing row scrolls out
 * of view, and on destroy. The list is reloaded from the LitePal database on every resume, so
 * recordings made in SoundRecordActivity appear on return.
 */
package com.pridenor.minimalist.scanning.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.ad.BaseAdActivity;
import com.pridenor.minimalist.scanning.entity.AudioModel;
import com.pridenor.minimalist.scanning.helper.ItemVisibilityTracker;
import com.pridenor.minimalist.scanning.helper.PermissionHelper;
import com.pridenor.minimalist.scanning.helper.AudioPlayer;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kotlin.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.anko.internals.AnkoInternals;
import org.litepal.LitePal;

/**
 * 录音列表界面
 * * 界面布局:activity_record_list.xml
 * * 包含控件:TextView,RecyclerView
 */
public final class RecordListActivity extends BaseAdActivity {
	private BaseQuickAdapter<AudioModel, BaseViewHolder> listAdapter;
	/**
	 * Holds the adapter position of the row whose audio is playing, or -1 when none is.
	 * resetPlayIcon sets it back to -1.
	 */
	private int playingPosition = -1;

	/**
	 * These static accessors let the row listeners in this package reach the activity's private
	 * state.
	 */
	public static final Context getContext(RecordListActivity activity) {
		return activity.mContext;
	}

	public static final ImageView getPlayIcon(RecordListActivity activity) {
		return activity.currentPlayIcon;
	}

	public static final int getPlayingPosition(RecordListActivity activity) {
		return activity.playingPosition;
	}

	public static final void setPlayIcon(RecordListActivity activity, ImageView icon) {
		activity.currentPlayIcon = icon;
	}

	public static final void setPlayingPosition(RecordListActivity activity, int position) {
		activity.playingPosition = position;
	}

	public static final void startRecording(RecordListActivity activity) {
		activity.checkPermissionsAndRecord();
	}

	public static final void resetPlayState(RecordListActivity activity) {
		activity.resetPlayIcon();
	}

	private void setupRecyclerView() {
		// registerForActivityResult may only be called before the activity is started, so this
		// call must not move into onResume or a click handler.
		ActivityResultLauncher conversionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> onConversionResult(this, activityResult));
		this.listAdapter = new RecordListAdapter(this, conversionLauncher, R.layout.item_record_list);
		RecyclerView recyclerView = (RecyclerView) findViewCached(ViewIds.recyclerView);
		recyclerView.setAdapter(this.listAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this.mContext));
		((RecyclerView) findViewCached(ViewIds.recyclerView)).setHasFixedSize(true);
		TextView textView = new TextView(this.mContext);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		textView.setText("暂无录音");
		textView.setTextSize(20.0f);
		textView.setTextColor(Color.GRAY);
		textView.setGravity(Gravity.CENTER);
		textView.getPaint().setFakeBoldText(true);
		// The adapter shows this view in place of rows when the list is empty.
		this.listAdapter.setEmptyView(textView);
		ItemVisibilityTracker itemVisibilityTracker = new ItemVisibilityTracker();
		itemVisibilityTracker.attachTo((RecyclerView) findViewCached(ViewIds.recyclerView));
		// The playing row scrolling out of view stops playback and resets the icon.
		itemVisibilityTracker.setListener(new ItemVisibilityTracker.ItemVisibilityListener() {
			@Override
			public void onItemHidden(int position) {
				if (position != playingPosition) {
					return;
				}
				// The pause is followed by stopPlayback, which stops the player and resets
				// playingPosition and the icon.
				AudioPlayer.getInstance().pause();
				RecordListActivity.this.stopPlayback();
			}

			@Override
			public void onItemShown(int position) {
			}
		});
	}

	private static final void onConversionResult(RecordListActivity recordListActivity, ActivityResult activityResult) {
		// A successful conversion also closes this list and passes RESULT_OK on to its caller.
		if (activityResult.getResultCode() == RESULT_OK) {
			recordListActivity.setResult(RESULT_OK);
			recordListActivity.finish();
		}
	}

	private final void loadRecords() {
		// Records are ordered newest first by descending id. Rows whose file was deleted are
		// dropped from the list but stay in the database.
		List<AudioModel> records = LitePal.order("id desc").find(AudioModel.class);
		ArrayList<AudioModel> existing = new ArrayList<>();
		// only keep records whose audio file still exists
		for (AudioModel audioModel : records) {
			if (new File(audioModel.getPath()).exists()) {
				existing.add(audioModel);
			}
		}
		// setList replaces the whole list, so reloading on each resume does not duplicate rows.
		this.listAdapter.setList(existing);
	}

	private final void checkPermissionsAndRecord() {
		// Only the granted case is handled here; it opens SoundRecordActivity.
		PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionCallback() {
			@Override
			public final void onGranted() {
				RecordListActivity.openSoundRecord(RecordListActivity.this);
			}
		}, "android.permission.RECORD_AUDIO", "android.permission.MANAGE_EXTERNAL_STORAGE");
	}

	private static final void openSoundRecord(RecordListActivity recordListActivity) {
		AnkoInternals.internalStartActivity(recordListActivity, SoundRecordActivity.class, new Pair[0]);
	}

	/**
	 * Resets the row marker and returns the last row's icon to the play image. currentPlayIcon
	 * itself is not cleared.
	 */
	private final void resetPlayIcon() {
		this.playingPosition = -1;
		ImageView imageView = this.currentPlayIcon;
		if (imageView != null) {
			imageView.setImageResource(R.mipmap.ic_record_play);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_record_list;
	}

	@Override
	protected void initViews() {
		((QMUITopBarLayout) findViewCached(ViewIds.topBar)).setTitle("录音列表");
		((QMUITopBarLayout) findViewCached(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(view -> onBackClicked(this, view));
		((TextView) findViewCached(ViewIds.recordButton)).setOnClickListener(view -> onRecordClicked(this, view));
		setupRecyclerView();
	}

	private static final void onBackClicked(RecordListActivity recordListActivity, View view) {
		recordListActivity.finish();
	}

	private static final void onRecordClicked(RecordListActivity recordListActivity, View view) {
		recordListActivity.checkPermissionsAndRecord();
	}

	/**
	 * Uses the same id cache as PrivacyActivity: the map is created lazily, and a null lookup is
	 * retried on each call.
	 */
	public View findViewCached(int id) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap();
		}
		View view = (View) this.viewCache.get(Integer.valueOf(id));
		if (view != null) {
			return view;
		}
		View findViewById = findViewById(id);
		this.viewCache.put(Integer.valueOf(id), findViewById);
		return findViewById;
	}

	/**
	 * Row listeners, the visibility tracker and onPause call this to end playback and clear the
	 * row marker together.
	 */
	public final void stopPlayback() {
		AudioPlayer.getInstance().stop();
		resetPlayIcon();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the shared player is stopped here; onPause has already reset the row state.
		AudioPlayer.getInstance().stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPlayback();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up recordings added or removed while this screen was
		// hidden.
		loadRecords();
	}

	private HashMap viewCache;
	private ImageView currentPlayIcon;
}
