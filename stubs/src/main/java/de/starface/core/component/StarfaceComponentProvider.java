/* Stand-in for the PBX host: hands out one instance of each component. */
package de.starface.core.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StarfaceComponentProvider {

	private static final StarfaceComponentProvider INSTANCE = new StarfaceComponentProvider();

	private final Map<Class<?>, Object> components = new ConcurrentHashMap<Class<?>, Object>();

	public static StarfaceComponentProvider getInstance() {
		return INSTANCE;
	}

	public <T> T fetch(Class<T> type) {
		return type.cast(components.computeIfAbsent(type, t -> {
			try {
				return t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create component " + t.getName(), e);
			}
		}));
	}
}
