// Stand-in for LitePal's LitePalSupport: base class of models saved to the table named after the class.
package org.litepal.crud;

import android.database.SQLException;

public class LitePalSupport {
    long baseObjId;

    /** The row id, or 0 when the object was never saved (also read from the model's own id field). */
    private long getBaseObjId() {
        return baseObjId > 0 ? baseObjId : LitePalDb.readId(this);
    }

    /** Inserts the object, or updates its row when it already has an id; sets the id. */
    public boolean save() {
        try {
            long id = LitePalDb.save(this, getBaseObjId());
            if (id <= 0) return false;
            LitePalDb.setId(this, id);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
}
