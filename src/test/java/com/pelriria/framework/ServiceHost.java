package com.pelriria.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for Pelriria app services: Robolectric records startService without running
 * the service, so each recorded intent is handed here to its service, which is made on first use
 * and made anew after it stopped itself.
 */
public class ServiceHost {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public void deliver() throws ClassNotFoundException {
        Intent intent;
        // Takes recorded intents in order until none remain, including any started during
        // delivery.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // A service that stopped itself gets a new instance, as a later start would give on a
            // device.
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                services.put(name, controller);
            }
            // Start ids count up across all services.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public <T extends Service> T service(Class<T> serviceClass) {
        // The current instance, which differs from an earlier one after a stop.
        return serviceClass.cast(services.get(serviceClass.getName()).get());
    }
}
