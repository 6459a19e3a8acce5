/*
 * Registered as a shadow of the hidden ContextImpl, it applies Robolectric's own service-intent
 * check only when the application targets API 21 or later. Below that target, the quote service
 * can be bound by action alone.
 */
package com.htc.StockWidget;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The platform's rule for binding a service by action: refused only from apps that target 21 or
 * later (Robolectric refuses it for every app). StockUtil binds the quote service by action.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowLegacyContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        // The target SDK is read from the running application on every bind.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            super.validateServiceIntent(service);
    }
}
