// Stand-in for LitePal's org.litepal.crud.ClusterQuery (LitePal is not served by Maven Central):
// a query built by DataSupport.where(clause, args...).
package org.litepal.crud;

import java.util.Arrays;
import java.util.List;

public class ClusterQuery {

    final String where;
    final String[] args;

    ClusterQuery(String... conditions) {
        where = conditions.length > 0 ? conditions[0] : null;
        args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /** The rows of the class's table that match the clause, in id order. */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, where, args);
    }
}
