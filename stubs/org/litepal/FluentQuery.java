// Stand-in for LitePal's FluentQuery: an ordered query over one model table.
package org.litepal;

import java.util.List;

import org.litepal.crud.LitePalDb;

public final class FluentQuery {
    private final String orderBy;

    FluentQuery(String orderBy) {
        this.orderBy = orderBy;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return LitePalDb.query(modelClass, orderBy);
    }
}
