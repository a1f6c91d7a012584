// Stand-in of the platform's service factory: the in-process implementations of platform services.
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == MetadataService.class) {
            return (T) new MetadataService() {
            };
        }
        // Only MetadataService is served here; any other type throws, unlike the platform's
        // factory, which holds many services.
        throw new IllegalArgumentException("No service " + type.getName());
    }
}
