/*
 * Finds and calls server methods that may be absent when compiling, such as the Folia region and
 * entity schedulers, without direct links to those classes. findMethod resolves a public method by
 * name and argument types, prefers an exact type match, and caches both hits and misses under a
 * string key. invokeMethod unwraps what the target threw. scheduleGlobalTask and
 * scheduleEntityTask chain the two to fetch a scheduler from an object and submit a task,
 * returning false instead of throwing when any step is missing or fails. isFoliaServer checks for
 * one marker class once and remembers the answer.
 */
package com.zendeno.pickguard.punish;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Reflection helpers for optional server APIs such as the Folia schedulers.
 */
public final class Reflection {

    /**
     * Null until the first isFoliaServer call; two threads may both run the class check, but they
     * store the same answer.
     */
    private static volatile Boolean regionized;
    /**
     * Keys look like "owner#name,param,..."; values are the found method or noneMethod as a miss
     * marker, because ConcurrentHashMap cannot hold null.
     */
    private static final ConcurrentHashMap<String, Method> methodCache =
            new ConcurrentHashMap<String, Method>();
    /**
     * Sentinel for "no such method" in the cache; it refers to the private no-op none and is never
     * returned to callers.
     */
    private static final Method noneMethod;

    static {
        try {
            noneMethod = Reflection.class.getDeclaredMethod("none");
        } catch (NoSuchMethodException e) {
            // none is declared right here, so this fails only if reflection itself is broken; it
            // then aborts class initialization.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Reflection() {
    }

    private static void none() {
    }

    public static boolean isFoliaServer() {
        Boolean value = regionized;
        if (value == null) {
            value = Boolean.valueOf(classExists("io.papermc.paper.threadedregions.RegionizedServer"));
            regionized = value;
        }
        return value.booleanValue();
    }

    public static boolean classExists(String name) {
        try {
            // initialize is false, so the class is located without running its static initializer;
            // a LinkageError also counts as absent.
            Class.forName(name, false, Reflection.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (LinkageError ignored) {
            return false;
        }
    }

    /** 파라미터 타입에 맞는 공개 메서드를 찾아 캐시한다(정확히 일치하는 것을 우선). 못 찾으면 null. */
    public static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        if (owner == null) {
            return null;
        }
        // For example, owner Foo, name "run" and params (Object, Runnable) give
        // "Foo#run,java.lang.Object,java.lang.Runnable"; a null type is written as "null".
        StringBuilder key = new StringBuilder(owner.getName()).append('#').append(name);
        for (Class<?> parameterType : parameterTypes) {
            key.append(',').append(parameterType == null ? "null" : parameterType.getName());
        }
        String cacheKey = key.toString();
        Method method = methodCache.get(cacheKey);
        // On a miss, two threads may both search, but they put equal values, so the race only
        // costs a repeated search.
        if (method == null) {
            method = searchMethod(owner, name, parameterTypes);
            methodCache.put(cacheKey, method == null ? noneMethod : method);
        }
        return method == noneMethod ? null : method;
    }

    private static Method searchMethod(Class<?> owner, String name, Class<?>[] parameterTypes) {
        Method candidate = null;
        // getMethods lists public methods, including inherited ones; candidates must match the
        // name and parameter count, and each given type must be assignable.
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name)
                    || method.getParameterTypes().length != parameterTypes.length
                    || !paramsAssignable(method.getParameterTypes(), parameterTypes)) {
                continue;
            }
            // When the declaring class is not public, the same signature is taken from a public
            // interface or superclass instead, and the match is skipped if none is found.
            if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                method = findInheritedMethod(method.getDeclaringClass(), name, method.getParameterTypes());
                if (method == null) {
                    continue;
                }
            }
            // The first assignable match is kept until a later one matches every parameter
            // exactly; among several exact matches, the last one wins.
            if (candidate == null || paramsExactMatch(method.getParameterTypes(), parameterTypes)) {
                candidate = method;
            }
        }
        if (candidate != null) {
            try {
                // A failure to make the method accessible is ignored, and the method is still
                // returned.
                candidate.setAccessible(true);
            } catch (RuntimeException ignored) {
            }
        }
        return candidate;
    }

    /**
     * Primitives are compared through their wrappers, so a declared int accepts int.class or
     * Integer.class; a null given type stands for a null argument and matches any reference
     * parameter but no primitive one.
     */
    private static boolean paramsAssignable(Class<?>[] declared, Class<?>[] given) {
        for (int i = 0; i < declared.length; i++) {
            Class<?> declaredParam = wrapPrimitive(declared[i]);
            Class<?> givenParam = given[i];
            if (givenParam == null) {
                if (declared[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (!declaredParam.isAssignableFrom(wrapPrimitive(givenParam))) {
                return false;
            }
        }
        return true;
    }

    private static boolean paramsExactMatch(Class<?>[] left, Class<?>[] right) {
        for (int i = 0; i < left.length; i++) {
            // Exact means the same type after wrapping, so int and Integer count as exact; a null
            // given type is never exact.
            if (right[i] == null || wrapPrimitive(left[i]) != wrapPrimitive(right[i])) {
                return false;
            }
        }
        return true;
    }

    private static Method findInheritedMethod(Class<?> type, String name, Class<?>[] parameters) {
        if (type == null) {
            return null;
        }
        // Depth-first: each direct interface and its own super-interfaces are tried before the
        // superclass chain.
        for (Class<?> iface : type.getInterfaces()) {
            Method method = findPublicMethod(iface, name, parameters);
            if (method != null) {
                return method;
            }
            method = findInheritedMethod(iface, name, parameters);
            if (method != null) {
                return method;
            }
        }
        Class<?> superType = type.getSuperclass();
        if (superType != null) {
            Method method = findPublicMethod(superType, name, parameters);
            if (method != null) {
                return method;
            }
            return findInheritedMethod(superType, name, parameters);
        }
        return null;
    }

    private static Method findPublicMethod(Class<?> type, String name, Class<?>[] parameters) {
        // Both the searched type and the declaring class of the method found must be public.
        if (!Modifier.isPublic(type.getModifiers())) {
            return null;
        }
        try {
            Method method = type.getMethod(name, parameters);
            return Modifier.isPublic(method.getDeclaringClass().getModifiers()) ? method : null;
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    public static Class<?> wrapPrimitive(Class<?> primitive) {
        if (primitive == null || !primitive.isPrimitive()) {
            return primitive;
        }
        // Maps each primitive to its wrapper; the only primitive left for the final return is
        // void, which gives Void.class.
        if (primitive == Integer.TYPE) {
            return Integer.class;
        }
        if (primitive == Long.TYPE) {
            return Long.class;
        }
        if (primitive == Boolean.TYPE) {
            return Boolean.class;
        }
        if (primitive == Double.TYPE) {
            return Double.class;
        }
        if (primitive == Float.TYPE) {
            return Float.class;
        }
        if (primitive == Short.TYPE) {
            return Short.class;
        }
        if (primitive == Byte.TYPE) {
            return Byte.class;
        }
        if (primitive == Character.TYPE) {
            return Character.class;
        }
        return Void.class;
    }

    /** 리플렉션 호출을 실행하고 대상 예외를 풀어 준다. */
    public static Object invokeMethod(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // A checked cause is wrapped in IllegalStateException, as is an access failure, so
            // callers only ever need to catch unchecked exceptions.
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 글로벌 리전 스케줄러에 태스크를 맡긴다(스케줄러를 못 찾거나 호출이 실패하면 false). */
    public static boolean scheduleGlobalTask(Object server, Object plugin, final Runnable task) {
        if (server == null || plugin == null || task == null) {
            return false;
        }
        // The method is looked up on the server object's runtime class; if it lacks the method,
        // the result is false rather than an error.
        Method globalRegionScheduler = findMethod(server.getClass(), "getGlobalRegionScheduler");
        if (globalRegionScheduler == null) {
            return false;
        }
        Object scheduler;
        try {
            scheduler = invokeMethod(globalRegionScheduler, server);
        } catch (RuntimeException ignored) {
            return false;
        }
        if (scheduler == null) {
            return false;
        }
        // The lookup uses the plugin's runtime class, which matches a parameter declared as any
        // supertype of it, through paramsAssignable.
        Method execute = findMethod(scheduler.getClass(), "execute", plugin.getClass(), Runnable.class);
        if (execute == null) {
            return false;
        }
        try {
            invokeMethod(execute, scheduler, plugin, task);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** 엔티티의 태스크 스케줄러를 구한다(없으면 null). */
    public static Object getScheduler(Object entity) {
        if (entity == null) {
            return null;
        }
        Method getScheduler = findMethod(entity.getClass(), "getScheduler");
        if (getScheduler == null) {
            return null;
        }
        try {
            return invokeMethod(getScheduler, entity);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * 엔티티 스케줄러의 run(plugin, Consumer, retired)로 태스크를 예약한다.
     * 스케줄러를 못 찾거나 예약 결과가 null 이면 false.
     */
    public static boolean scheduleEntityTask(
            Object entity, Object plugin, final Runnable execution, final Runnable retired) {
        Object scheduler = getScheduler(entity);
        if (scheduler == null || plugin == null) {
            return false;
        }
        Method run = findMethod(scheduler.getClass(), "run", plugin.getClass(),
                Consumer.class, Runnable.class);
        if (run == null) {
            return false;
        }
        // Adapts the Runnable to the Consumer the scheduler expects; the argument the scheduler
        // passes is ignored, and retired is handed on unchanged.
        Consumer<Object> scheduledTask = new Consumer<Object>() {
            @Override
            public void accept(Object ignored) {
                execution.run();
            }
        };
        try {
            // A null return from run counts as not scheduled, as does any exception from the call.
            return invokeMethod(run, scheduler, plugin, scheduledTask, retired) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
