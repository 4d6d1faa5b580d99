/*
 * Detects whether the server runs Paper's threaded-regions mode and calls its scheduler APIs
 * through reflection, without linking against them. getCachedMethod resolves a public method by
 * name and argument types and keeps both hits and misses in a shared concurrent map keyed by
 * class, name and parameter type names. runOnGlobalRegion, getSchedulerOf and runEntityTask chain
 * those lookups with invokeMethod and report any failure as false or null instead of throwing. The
 * region-mode check is computed once and memoised in a volatile field.
 */
package com.zendeno.pickguard.reboot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class ReflectionUtil {
    /**
     * ConcurrentHashMap cannot hold null values, so this method object marks a cached miss.
     */
    private static final Method placeholderMethod;
    /**
     * Null means the check has not run yet. Volatile makes a stored result visible to other
     * threads, and concurrent first calls just repeat the same check.
     */
    private static volatile Boolean regionizedAvailable;
    private static final ConcurrentHashMap<String, Method> methodCache;

    static {
        regionizedAvailable = null;
        methodCache = new ConcurrentHashMap<>();
        try {
            // Reflecting on this class's own method should never fail. If it does, class
            // initialisation is aborted.
            placeholderMethod = ReflectionUtil.class.getDeclaredMethod("none", new Class[0]);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ReflectionUtil() {
    }

    // Marker stored in the cache for lookups that found nothing
    private static void none() {
    }

    public static boolean isRegionizedServer() {
        Boolean cached = regionizedAvailable;
        if (cached == null) {
            cached = classExists("io.papermc.paper.threadedregions.RegionizedServer");
            regionizedAvailable = cached;
        }
        return cached;
    }

    public static boolean classExists(String fqn) {
        try {
            // Passing false loads the class without running its static initialisers. LinkageError
            // covers a class that is present but cannot be linked.
            Class.forName(fqn, false, ReflectionUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException notFound) {
            return false;
        } catch (LinkageError linkageError) {
            return false;
        }
    }

    public static Method getCachedMethod(Class<?> cls, String name, Class<?>... params) {
        if (cls == null) {
            return null;
        }
        // The key has the form "Foo#execute,Bar,java.lang.Runnable", and a null parameter type is
        // written as "null". Each distinct argument-type list therefore gets its own entry.
        StringBuilder keyBuilder = new StringBuilder(cls.getName()).append('#').append(name);
        for (Class<?> param : params) {
            keyBuilder.append(',').append((param == null) ? "null" : param.getName());
        }
        String key = keyBuilder.toString();
        Method cached = methodCache.get(key);
        // Two threads may look up the same key at once, which is harmless because both compute the
        // same result. Caching misses means a method that does not exist is scanned for only once
        // per key.
        if (cached == null) {
            cached = lookupMethod(cls, name, params);
            methodCache.put(key, (cached == null) ? placeholderMethod : cached);
        }
        return (cached == placeholderMethod) ? null : cached;
    }

    private static Method lookupMethod(Class<?> cls, String name, Class<?>[] params) {
        Method found = null;
        // getMethods includes inherited public methods. Matching is by assignability, so passing
        // plugin.getClass() can find a method whose parameter is declared as a supertype.
        for (Method candidate : cls.getMethods()) {
            if (!candidate.getName().equals(name) || candidate.getParameterTypes().length != params.length) {
                continue;
            }
            if (!parametersMatch(candidate.getParameterTypes(), params)) {
                continue;
            }
            // A public method declared in a non-public class can fail reflective invocation from
            // outside. In that case the same signature is looked up on a public interface or
            // superclass instead.
            if (!Modifier.isPublic(candidate.getDeclaringClass().getModifiers())) {
                Method inherited = findInheritedMethod(candidate.getDeclaringClass(), name, candidate.getParameterTypes());
                if (inherited == null) {
                    continue;
                }
                candidate = inherited;
            }
            // The first compatible candidate is kept unless a later one matches exactly. If
            // several match exactly, the last one scanned wins.
            if (found == null) {
                found = candidate;
            } else if (exactParametersMatch(candidate.getParameterTypes(), params)) {
                found = candidate;
            }
        }
        if (found != null) {
            try {
                // setAccessible can be refused, for example by module rules. The method is still
                // returned, and invocation succeeds or fails on its own.
                found.setAccessible(true);
            } catch (RuntimeException ignored) {
            }
        }
        return found;
    }

    private static boolean parametersMatch(Class<?>[] expected, Class<?>[] actual) {
        for (int i = 0; i < expected.length; i++) {
            Class<?> e = wrapPrimitive(expected[i]);
            Class<?> a = actual[i];
            // A null argument type matches any reference parameter but never a primitive one.
            if (a == null) {
                if (expected[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            // Both sides are boxed, so an int parameter accepts Integer.class and an Integer
            // parameter accepts int. Widening is not accepted: int does not match a long
            // parameter, because Long is not assignable from Integer.
            if (!e.isAssignableFrom(wrapPrimitive(a))) {
                return false;
            }
        }
        return true;
    }

    private static boolean exactParametersMatch(Class<?>[] expected, Class<?>[] actual) {
        for (int i = 0; i < expected.length; i++) {
            // A null type can make a candidate compatible but never an exact match.
            if (actual[i] == null) {
                return false;
            }
            if (wrapPrimitive(expected[i]) != wrapPrimitive(actual[i])) {
                return false;
            }
        }
        return true;
    }

    private static Method findInheritedMethod(Class<?> cls, String name, Class<?>[] params) {
        if (cls == null) {
            return null;
        }
        // Interfaces are searched depth-first before the superclass chain.
        for (Class<?> iface : cls.getInterfaces()) {
            Method found = getPublicMethod(iface, name, params);
            if (found != null) {
                return found;
            }
            found = findInheritedMethod(iface, name, params);
            if (found != null) {
                return found;
            }
        }
        Class<?> superclass = cls.getSuperclass();
        if (superclass != null) {
            Method found = getPublicMethod(superclass, name, params);
            if (found != null) {
                return found;
            }
            return findInheritedMethod(superclass, name, params);
        }
        return null;
    }

    private static Method getPublicMethod(Class<?> cls, String name, Class<?>[] params) {
        // A method is returned only when both the class searched and the method's declaring class
        // are public.
        if (!Modifier.isPublic(cls.getModifiers())) {
            return null;
        }
        try {
            Method m = cls.getMethod(name, params);
            return Modifier.isPublic(m.getDeclaringClass().getModifiers()) ? m : null;
        } catch (NoSuchMethodException noSuch) {
            return null;
        }
    }

    public static Class<?> wrapPrimitive(Class<?> type) {
        if ((type == null) || !type.isPrimitive()) {
            return type;
        }
        if (type == Integer.TYPE) {
            return Integer.class;
        }
        if (type == Long.TYPE) {
            return Long.class;
        }
        if (type == Boolean.TYPE) {
            return Boolean.class;
        }
        if (type == Double.TYPE) {
            return Double.class;
        }
        if (type == Float.TYPE) {
            return Float.class;
        }
        if (type == Short.TYPE) {
            return Short.class;
        }
        if (type == Byte.TYPE) {
            return Byte.class;
        }
        if (type == Character.TYPE) {
            return Character.class;
        }
        // After the eight checks above, the only primitive left is void.
        return Void.class;
    }

    public static Object invokeMethod(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns true only when execute was invoked without throwing. Null inputs, missing methods, a
     * null scheduler and runtime failures all give false.
     */
    public static boolean runOnGlobalRegion(Object server, Object plugin, Runnable task) {
        if ((server == null) || (plugin == null) || (task == null)) {
            return false;
        }
        Method getScheduler = getCachedMethod(server.getClass(), "getGlobalRegionScheduler");
        if (getScheduler == null) {
            return false;
        }
        Object scheduler;
        try {
            scheduler = invokeMethod(getScheduler, server);
        } catch (RuntimeException e) {
            return false;
        }
        if (scheduler == null) {
            return false;
        }
        // The plugin's concrete class is used as the argument type. parametersMatch lets this find
        // an execute declared with a supertype parameter.
        Method execute = getCachedMethod(scheduler.getClass(), "execute", plugin.getClass(), Runnable.class);
        if (execute == null) {
            return false;
        }
        try {
            invokeMethod(execute, scheduler, plugin, task);
            return true;
        } catch (RuntimeException e2) {
            return false;
        }
    }

    public static Object getSchedulerOf(Object entity) {
        if (entity == null) {
            return null;
        }
        Method getScheduler = getCachedMethod(entity.getClass(), "getScheduler");
        if (getScheduler == null) {
            return null;
        }
        try {
            return invokeMethod(getScheduler, entity);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean runEntityTask(Object entity, Object plugin, Runnable task, Runnable retired) {
        Object scheduler = getSchedulerOf(entity);
        if ((scheduler == null) || (plugin == null)) {
            return false;
        }
        Method run = getCachedMethod(scheduler.getClass(), "run", plugin.getClass(), Consumer.class, Runnable.class);
        if (run == null) {
            return false;
        }
        // Adapts the Runnable to the Consumer the scheduler's run expects, ignoring the argument
        // it is given.
        Consumer<Object> consumer = new Consumer<Object>() {
            @Override
            public void accept(Object ignored) {
                task.run();
            }
        };
        try {
            // Success is judged by run returning a non-null value, so a null return also counts as
            // failure. retired is passed through unchanged as the last argument.
            return invokeMethod(run, scheduler, plugin, consumer, retired) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
