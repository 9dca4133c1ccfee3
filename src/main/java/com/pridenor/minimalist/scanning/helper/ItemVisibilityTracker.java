/*
 * Turns RecyclerView scroll callbacks into shown and hidden events for each position. It compares
 * the new first and last visible positions with the last range it recorded. attachTo registers the
 * scroll listener, and setListener supplies the receiver of the events.
 */
package com.pridenor.minimalist.scanning.helper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ItemVisibilityTracker {

	public interface ItemVisibilityListener {
		void onItemShown(int pos);
		void onItemHidden(int pos);
	}

	private int firstVisible = -1;
	private int lastVisible;

	private ItemVisibilityListener listener;

	/**
	 * The first range of at least two items reports every position as shown. Later ranges report
	 * only the edges that moved: after 0–5, the range 2–7 hides 0 and 1 and shows 6 and 7.
	 */
	private void notifyRangeChanged(int f, int l) {
		// A range of a single item is ignored and leaves the recorded range unchanged.
		if (l - f > 0) {
			if (firstVisible == -1) {
				firstVisible = f;
				lastVisible = l;

				for (int i = f; i < lastVisible + 1; i++) {
					if (listener != null) {
						listener.onItemShown(i);
					}
				}
			} else {
				// first visible changed
				if (f != firstVisible) {
					if (f > firstVisible) {
						for (int i = firstVisible; i < f; i++) {
							if (listener != null) {
								listener.onItemHidden(i);
							}
						}
					} else {
						for (int i = f; i < firstVisible; i++) {
							if (listener != null) {
								listener.onItemShown(i);
							}
						}
					}
					firstVisible = f;
				}
				// last visible changed
				if (l != lastVisible) {
					if (l > lastVisible) {
						// Indices are offset by one because lastVisible itself was already
						// visible, so moving from 5 to 7 shows 6 and 7.
						for (int i = lastVisible; i < l; i++) {
							if (listener != null) {
								listener.onItemShown(i + 1);
							}
						}
					} else {
						for (int i = l; i < lastVisible; i++) {
							if (listener != null) {
								listener.onItemHidden(i + 1);
							}
						}
					}
					lastVisible = l;
				}
			}
		}
	}

	public void setListener(ItemVisibilityListener listener) {
		this.listener = listener;
	}

	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// The layout manager must be a LinearLayoutManager, or this cast throws
			// ClassCastException.
			LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (manager != null) {
				int first = manager.findFirstVisibleItemPosition();
				int last = manager.findLastVisibleItemPosition();
				// No update is sent when last is 0 or when first equals last.
				int dt = last == 0 ? 0 : last - first;
				if (dt != 0) {
					notifyRangeChanged(first, last);
				}
			}
		}
	};

	public void attachTo(RecyclerView view) {
		view.addOnScrollListener(scrollListener);
	}

}
