/*
 * Robolectric routes calls to ServiceWorkerController.getInstance here instead of to the platform,
 * because the Implements annotation registers this class as a shadow.
 */
package com.alranix.quqibg;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no ServiceWorkerController, which Cordova's web view client asks for; this one
 * does nothing.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    public static ServiceWorkerController getInstance() {
        // Each call builds a new controller that holds no state, so nothing carries between calls
        // or tests.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            // The client passed in is dropped, so no service-worker request ever reaches it.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
