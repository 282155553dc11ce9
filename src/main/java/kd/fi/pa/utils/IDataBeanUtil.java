package kd.fi.pa.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * 对象构造: classes named in stored data, and their objects.
 */
public class IDataBeanUtil {

    /** The class of that name. */
    public static Class<?> getClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + className, e);
        }
    }

    /** A new object of the class, made by its public constructor that takes those arguments. */
    public static Object getClassNewInstance(Class<?> type, Object[] args) {
        // Only public constructors are tried. The first one that fits wins, in whatever order
        // getConstructors returns them.
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < args.length; i++) {
                // A null argument fits a parameter of any type.
                fits = fits && (args[i] == null || parameters[i].isInstance(args[i]));
            }
            if (fits) {
                try {
                    return constructor.newInstance(args);
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    // The cause is kept, so the constructor's own exception can still be reached.
                    throw new IllegalStateException("cannot create " + type.getName() + ": " + e, e);
                }
            }
        }
        // This is also thrown for a class that has no public constructor.
        throw new IllegalArgumentException(type.getName() + " has no constructor for those arguments");
    }
}
