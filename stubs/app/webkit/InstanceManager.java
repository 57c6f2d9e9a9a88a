/*
 * Stand-in for webview_flutter_android's InstanceManager (third-party plugin piece): gives each
 * native instance that Dart may name an identifier.
 */
package app.webkit;

import java.util.IdentityHashMap;
import java.util.Map;

public final class InstanceManager {
    private final Map<Object, Long> identifiers = new IdentityHashMap<>();
    private long nextIdentifier;

    public synchronized long add(Object instance) {
        Long identifier = identifiers.get(instance);
        if (identifier == null) identifiers.put(instance, identifier = nextIdentifier++);
        return identifier;
    }

    public synchronized boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }
}
