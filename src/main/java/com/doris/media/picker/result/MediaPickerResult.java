/*
 * Wraps the list the picker returned and gives simple views of it: whether anything was picked,
 * the first item and the paths. A null list becomes an empty one, so every method can read data
 * without a null check.
 */
package com.doris.media.picker.result;

import com.doris.media.picker.model.MediaModel;

import java.util.ArrayList;
import java.util.List;

/**
 * What the picker returned: the selected models in selection order. A cancelled pick has an
 * empty list.
 */
public class MediaPickerResult {

    private final List<MediaModel> data;

    public MediaPickerResult(List<MediaModel> data) {
        // The given list is kept, not copied, so later changes the caller makes to it show through
        // getData.
        this.data = data == null ? new ArrayList<MediaModel>() : data;
    }

    public List<MediaModel> getData() {
        return data;
    }

    /** True when at least one item was picked. */
    public boolean isPicker() {
        return !data.isEmpty();
    }

    /** The first picked item, or null when nothing was picked (check isPicker first). */
    public MediaModel getFirst() {
        return data.isEmpty() ? null : data.get(0);
    }

    /** The picked paths in selection order. */
    public List<String> getPathData() {
        // A new list on each call, in the order of data; an empty result gives an empty list.
        List<String> paths = new ArrayList<>();
        for (MediaModel model : data) {
            paths.add(model.getPath());
        }
        return paths;
    }
}
