package kd.fi.pa.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计科目 (bd_accountview): the accounts above and below accounts in the account tree
 * (parent).
 */
public class AccountHelper {

    /** The ids of every account above the accounts (parent, its parent, ...), those accounts left out unless one is above another. */
    public static Set<Long> getAllParentIds(Set<Long> accountIds) {
        Set<Long> parentIds = new LinkedHashSet<>();
        Set<Long> level = new HashSet<>(accountIds);
        // One query for each level of the tree; an empty set runs no query and gives an empty set.
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,parent.id as parentid",
                    new QFilter("id", QCP.in, level).toArray())) {
                long parentId = row.getLong("parentid");
                // A parent id of 0 is the top of the tree. Each parent is queried only once, so a
                // loop in the tree still ends.
                if (parentId != 0L && parentIds.add(parentId)) {
                    next.add(parentId);
                }
            }
            level = next;
        }
        return parentIds;
    }

    /** The ids of every account below the accounts (their children, theirs, ...), those accounts left out unless one is below another. */
    public static Set<Long> getAllChildIds(Set<Long> accountIds) {
        Set<Long> childIds = new LinkedHashSet<>();
        Set<Long> level = new HashSet<>(accountIds);
        while (!level.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id", new QFilter("parent", QCP.in, level).toArray())) {
                long childId = row.getLong("id");
                // A child already found is not queried again, so a loop in the tree still ends.
                if (childIds.add(childId)) {
                    next.add(childId);
                }
            }
            level = next;
        }
        return childIds;
    }
}
