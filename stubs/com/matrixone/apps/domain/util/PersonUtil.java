/* Stand-in for the PLM platform (see README): not the real product. */
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.PlatformStore;

public class PersonUtil {
    /** @return the role of the context's person */
    public static String getActiveSCRole(Context context) throws FrameworkException {
        return PlatformStore.get().roleOf(context.getUser());
    }
}
