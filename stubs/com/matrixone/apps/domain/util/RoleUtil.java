/* Stand-in for the PLM platform (see README): not the real product. */
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.PlatformStore;
import matrix.util.StringList;

public class RoleUtil {
    /** @return the given roles and all their child roles, comma separated */
    public static String getVPLMChildrenRoleList(Context context, StringList roles) throws FrameworkException {
        return String.join(",", PlatformStore.get().withChildRoles(roles));
    }
}
