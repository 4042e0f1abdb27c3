/*
 * Static getters for the host's services, all going through find, which caches one Optional per
 * service class. The first request for a type runs ServiceLoader and takes its first
 * implementation; later requests reuse the cached result, an empty one included, so a service
 * missing on first lookup stays null for the rest of the process.
 */
package org.lordelio.toolkit.util;

import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.lordelio.ext.services.DataStoreService;
import org.lordelio.ext.services.DirectDrawService;
import org.lordelio.ext.services.FontConfigService;
import org.lordelio.ext.services.ServerConnectionService;
import org.lordelio.ext.services.ToolkitFXService;

/**
 * The services the host hands in, each the first implementation that ServiceLoader finds, looked
 * up once. A service with no implementation is null.
 */
public class Services {

    /**
     * Holds Optionals because ConcurrentHashMap accepts no null values; an empty Optional is how a
     * missing service is remembered.
     */
    private static final Map<Class<?>, Optional<?>> services = new ConcurrentHashMap<>();

    public static ServerConnectionService getConnectionService() {
        return find(ServerConnectionService.class);
    }

    public static DataStoreService getDataStoreService() {
        return find(DataStoreService.class);
    }

    public static DirectDrawService getDirectDrawService() {
        return find(DirectDrawService.class);
    }

    public static FontConfigService getFontConfigService() {
        return find(FontConfigService.class);
    }

    public static ToolkitFXService getToolkitFXService() {
        return find(ToolkitFXService.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Class<T> type) {
        // computeIfAbsent runs the loader at most once per type. ServiceLoader.load(Class) uses
        // the calling thread's context class loader, so the first caller's loader decides what is
        // found.
        return (T) services.computeIfAbsent(type, t -> ServiceLoader.load(t).findFirst()).orElse(null);
    }
}
