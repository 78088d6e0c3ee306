// Stand-in for the Icepick runtime (frankiesardo:icepick, not served): finds the generated
// NAME$$Icepick saver of the object's class or nearest superclass and lets it save or restore.
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class Icepick {
    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new HashMap<>();

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).restore(target, state);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<Object> injectorFor(Class<?> cls) {
        Injector.Object<Object> injector = INJECTORS.get(cls);
        if (injector != null) {
            return injector;
        }
        try {
            injector = (Injector.Object<Object>) Class.forName(cls.getName() + "$$Icepick")
                    .getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Class<?> parent = cls.getSuperclass();
            injector = parent == null || parent.getName().startsWith("android")
                    ? new Injector.Object<>() : injectorFor(parent);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create the state saver of " + cls.getName(), e);
        }
        INJECTORS.put(cls, injector);
        return injector;
    }
}
