package com.welmerio.sdk.billing.common;

/**
 * Marks the SDK's public surface, which games call by name.
 */
public @interface KeepAnnotation {
}
