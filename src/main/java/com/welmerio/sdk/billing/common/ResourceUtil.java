package com.welmerio.sdk.billing.common;

import android.content.Context;

public class ResourceUtil {

    /** The id of the resource of that type and name in the context's package, 0 if none. */
    public static int getIdentifier(Context context, String type, String name) {
        // Argument order differs: Resources.getIdentifier takes the name first, then the type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
