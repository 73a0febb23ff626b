/* Stand-in for the PLM platform (see README): not the real product. */
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.PlatformStore;

public class ContextUtil {
    /** The context acts as the platform's super user until popContext. */
    public static void pushContext(Context context) throws FrameworkException {
        context.pushUser(PlatformStore.SUPER_USER);
    }

    public static void popContext(Context context) throws FrameworkException {
        if (!context.popUser()) {
            throw new FrameworkException("No pushed context to pop");
        }
    }
}
