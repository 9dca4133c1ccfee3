/*
 * Custom dislike dialog for the ad SDK that lists a banner's dislike reasons as centred text rows
 * and reports the one picked. The constructor flattens nested filter words into one list. The
 * inner adapter serves that list to the list view named both in onCreate and in
 * getTTDislikeListViewIds. A row click dismisses the dialog and passes the item to the listener
 * set through setListener.
 */
package com.pridenor.minimalist.scanning.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.bytedance.sdk.openadsdk.dislike.TTDislikeListView;
import com.pridenor.minimalist.scanning.R;

import java.util.ArrayList;
import java.util.List;

public class DislikeDialog extends TTDislikeDialogAbstract {
    public DislikeDialog(Context context, DislikeInfo dislikeInfo) {
        super(context);
        this.dislikeInfo = dislikeInfo;
        // Flattened once into a new list, which the adapter reads instead of dislikeInfo.
        this.filterWords = flattenFilterWords(dislikeInfo.getFilterWords());
        this.personalizationPrompt = dislikeInfo.getPersonalizationPrompt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TTDislikeListView mDislikeView = (TTDislikeListView) findViewById(R.id.lv_dislike_custom);
        FilterWordAdapter adapter = new FilterWordAdapter();
        mDislikeView.setAdapter(adapter);
        mDislikeView.setOnItemClickListener((parent, view, position, id) -> {
            onItemSelected(parent, view, position, id);
        });
    }

    @Override
    public int[] getTTDislikeListViewIds() {
        // Must be the same list view id that onCreate looks up; both use lv_dislike_custom.
        return new int[]{R.id.lv_dislike_custom};
    }

    @Override
    public int getLayoutId() {
        return R.layout.login_dialog_dislike;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return null;
    }

    private void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Dismisses first, so the dialog closes even when no listener is set.
        dismiss();
        if (listener == null) {
            return;
        }
        FilterWord item;
        // A failed lookup or cast is caught, and the listener then receives null instead of the
        // error spreading.
        try {
            item = (FilterWord) parent.getAdapter().getItem(position);
        } catch (Throwable ignored) {
            item = null;
        }
        listener.onFilterSelected(item);
    }

    private OnFilterSelectedListener listener;
    public void setListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }
    public interface OnFilterSelectedListener {
        void onFilterSelected(FilterWord filterWord);
    }

    /**
     * Depth-first: an option with second-level options is replaced by its recursively flattened
     * children, and leaf options keep their order. For example, [A, B{B1, B2}, C] gives [A, B1,
     * B2, C]. Null input gives an empty list, never null.
     */
    private List<FilterWord> flattenFilterWords(List<FilterWord> filterWords) {
        List<FilterWord> result = new ArrayList<>();
        if (filterWords == null) {
            return result;
        }
        for (FilterWord filter : filterWords) {
            if (filter.hasSecondOptions()) {
                result.addAll(flattenFilterWords(filter.getOptions()));
            } else {
                result.add(filter);
            }
        }
        return result;
    }

    final DislikeInfo dislikeInfo;
    final List<FilterWord> filterWords;
    final PersonalizationPrompt personalizationPrompt;

    class FilterWordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count is the number of leaf options after flattening.
            return filterWords == null ? 0 : filterWords.size();
        }

        @Override
        public Object getItem(int position) {
            return filterWords == null ? null : filterWords.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, matching the position-based lookup in onItemSelected.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterWord filter = (FilterWord) getItem(position);
            // Each row is a new TextView with 40 px padding on every side and black, centred text
            // showing the option's name.
            TextView view = new TextView(DislikeDialog.this.getContext());
            view.setPadding(40, 40, 40, 40);
            view.setTextColor(Color.BLACK);
            view.setGravity(Gravity.CENTER);
            view.setText(filter.getName());
            return view;
        }
    }
}
