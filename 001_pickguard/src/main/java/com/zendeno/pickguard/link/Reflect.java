/*
 * Finds platform methods by name through reflection, so the plugin can call scheduler and teleport
 * APIs that may not exist on every server build. findMethod builds a string key from the owner
 * class, the method name and the parameter type names, and stores each lookup, misses included, in
 * a shared concurrent map. teleport, runGlobal, getScheduler, runTask and runAtFixedRate all
 * resolve through it and call through invoke, which unwraps InvocationTargetException. Whether the
 * server is regionized is probed once and cached, and that flag decides whether teleport may fall
 * back to the synchronous call.
 */
package com.zendeno.pickguard.link;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 리플렉션 도우미 — 해석한 메서드를 캐시해 매 호출마다 리플렉션을 다시 타지 않습니다.
 */
final class Reflect {
	private Reflect() {
	}

	/**
	 * Keys have the form owner#name,paramType,...; for example, findMethod(X, "cancel") with no
	 * parameters is stored under "X#cancel".
	 */
	private static final ConcurrentHashMap<String, Method> METHOD_CACHE = new ConcurrentHashMap<String, Method>();
	/** 조회 결과 없음 마커 — ConcurrentHashMap 은 null 값을 담지 못하므로 대신 넣어 둡니다. */
	private static final Method NONE_METHOD;

	static {
		try {
			// The private no-op method below is resolved to serve as the miss marker; if it cannot
			// be found, class initialization fails.
			NONE_METHOD = Reflect.class.getDeclaredMethod("none");
		} catch (NoSuchMethodException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@SuppressWarnings("unused")
	private static void none() {
	}

	/**
	 * Null until isRegionized first runs; concurrent first calls just probe the same class and
	 * store the same answer.
	 */
	private static volatile Boolean regionizedCache;

	/** Folia 계열 레지온 서버 여부. 최초 1회 판정한 뒤 캐시합니다. */
	static boolean isRegionized() {
		Boolean cached = regionizedCache;
		if (cached == null) {
			cached = Boolean.valueOf(classExists("io.papermc.paper.threadedregions.RegionizedServer"));
			regionizedCache = cached;
		}
		return cached.booleanValue();
	}

	static boolean classExists(String className) {
		try {
			// Passing false as the initialize flag means probing a class does not run its static
			// initializers; a LinkageError while loading also counts as absent.
			Class.forName(className, false, Reflect.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException ignored) {
			return false;
		} catch (LinkageError ignored) {
			return false;
		}
	}

	/**
	 * 리플렉션으로 메서드를 안전하게 찾습니다.
	 *
	 * @param owner 메서드를 찾을 클래스
	 * @param name 메서드 이름
	 * @param paramTypes 매개변수 타입 (primitive 와 wrapper 를 비교할 때 자동으로 호환합니다)
	 * @return 찾은 {@link Method}, 없으면 null
	 */
	static Method findMethod(final Class<?> owner, final String name, final Class<?>... paramTypes) {
		if (owner == null) {
			return null;
		}

		final StringBuilder key = new StringBuilder(owner.getName()).append('#').append(name);
		for (final Class<?> p : paramTypes) {
			key.append(',').append(p == null ? "null" : p.getName());
		}
		final String cacheKey = key.toString();
		// Get and put are separate, so concurrent first lookups of one key may both search, and
		// the later put wins; once NONE_METHOD is stored, later misses return null without
		// searching again.
		Method cached = METHOD_CACHE.get(cacheKey);
		if (cached == null) {
			cached = searchMethod(owner, name, paramTypes);
			METHOD_CACHE.put(cacheKey, cached == null ? NONE_METHOD : cached);
		}
		return cached == NONE_METHOD ? null : cached;
	}

	private static Method searchMethod(final Class<?> owner, final String name, final Class<?>[] paramTypes) {
		Method result = null;
		// Checks every public method, inherited ones included, that has the right name and arity
		// and whose declared parameters accept the provided types. The first match is kept unless
		// a later match is exact after boxing, in which case the later exact match replaces it.
		for (final Method m : owner.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterTypes().length != paramTypes.length) {
				continue;
			}
			if (!paramsAssignable(m.getParameterTypes(), paramTypes)) {
				continue;
			}
			Method candidate = m;
			// A public method declared in a non-public class cannot be invoked reflectively from
			// outside that class's package. So the same signature is looked up on a public
			// interface or superclass, and the candidate is dropped if none has it.
			if (!Modifier.isPublic(candidate.getDeclaringClass().getModifiers())) {
				// 비-public 클래스에 선언된 메서드 — 인터페이스·상위 클래스에서 public 선언을 찾습니다.
				final Method pub = findInherited(candidate.getDeclaringClass(), name, candidate.getParameterTypes());
				if (pub == null) {
					continue;
				}
				candidate = pub;
			}
			if (result == null || paramsExact(candidate.getParameterTypes(), paramTypes)) {
				result = candidate;
			}
		}
		if (result != null) {
			try {
				// setAccessible can throw at runtime when module rules forbid it; the method is
				// still returned and used as it is.
				result.setAccessible(true);
			} catch (RuntimeException ignored) {
				// 다른 모듈 클래스라 접근 불가 시 — public 호출은 그대로 시도합니다.
			}
		}
		return result;
	}

	private static boolean paramsAssignable(final Class<?>[] declared, final Class<?>[] provided) {
		for (int i = 0; i < declared.length; i++) {
			final Class<?> dc = wrapPrimitive(declared[i]);
			// A null provided type matches any reference parameter but never a primitive one,
			// because null cannot be passed for a primitive.
			if (provided[i] == null) {
				if (declared[i].isPrimitive()) {
					return false;
				}
				continue;
			}
			// Both sides are boxed, so int matches Integer in either direction; for example, a
			// declared long with a provided Integer fails, since Long is not assignable from
			// Integer.
			if (!dc.isAssignableFrom(wrapPrimitive(provided[i]))) {
				return false;
			}
		}
		return true;
	}

	private static boolean paramsExact(final Class<?>[] declared, final Class<?>[] provided) {
		for (int i = 0; i < declared.length; i++) {
			// Exact means the same class after boxing, so int and Integer count as exact; a null
			// provided type never does.
			if (provided[i] == null || wrapPrimitive(declared[i]) != wrapPrimitive(provided[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 인터페이스와 상위 클래스를 따라가며 public 클래스에 선언된 같은 메서드를 찾습니다.
	 */
	private static Method findInherited(final Class<?> c, final String name, final Class<?>[] paramTypes) {
		if (c == null) {
			return null;
		}
		// Interfaces are searched depth-first before the superclass chain, and the first public
		// declaration found is returned.
		for (final Class<?> iface : c.getInterfaces()) {
			final Method m = findPublic(iface, name, paramTypes);
			if (m != null) {
				return m;
			}
			final Method nested = findInherited(iface, name, paramTypes);
			if (nested != null) {
				return nested;
			}
		}
		final Class<?> superc = c.getSuperclass();
		if (superc != null) {
			final Method m = findPublic(superc, name, paramTypes);
			if (m != null) {
				return m;
			}
			return findInherited(superc, name, paramTypes);
		}
		return null;
	}

	private static Method findPublic(final Class<?> c, final String name, final Class<?>[] paramTypes) {
		if (!Modifier.isPublic(c.getModifiers())) {
			return null;
		}
		try {
			final Method m = c.getMethod(name, paramTypes);
			// getMethod can return a method declared in a non-public ancestor, so the declaring
			// class is checked again.
			return Modifier.isPublic(m.getDeclaringClass().getModifiers()) ? m : null;
		} catch (NoSuchMethodException ignored) {
			return null;
		}
	}

	static Class<?> wrapPrimitive(final Class<?> type) {
		if (type == null || !type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		if (type == char.class) {
			return Character.class;
		}
		// Only void.class reaches this line, because the eight other primitive types are handled
		// above.
		return Void.class;
	}

	/**
	 * 리플렉션 호출을 깔끔히 적용 — 예외를 언랩·재던집니다.
	 *
	 * @param method 호출할 메서드
	 * @param target 호출 대상
	 * @param args 호출 인수
	 * @return 메서드 반환값
	 */
	static Object invoke(final Method method, final Object target, final Object... args) {
		try {
			// Exceptions thrown by the target come out unwrapped, and checked ones are wrapped in
			// IllegalStateException, so a caller catching RuntimeException sees every failure
			// except Errors.
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			final Throwable cause = e.getCause();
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

	/** 텔레포트 결과 */
	enum TeleportResult {
		ASYNC,
		SYNC,
		FAILED
	}

	/**
	 * 엔티티를 지정 위치로 텔레포트합니다 — 비동기(teleportAsync) 먼저 시도하고, 레지온 서버가 아니면 실패 시 동기 teleport 로 떨어집니다.
	 */
	static TeleportResult teleport(final Object player, final Object location) {
		if (player == null || location == null) {
			return TeleportResult.FAILED;
		}

		// The lookup uses the runtime class of location, so a teleportAsync declared with a
		// supertype of it still matches.
		final Method async = findMethod(player.getClass(), "teleportAsync", location.getClass());
		if (async != null) {
			try {
				// Success here only means the call returned; its return value is not inspected, so
				// whether the asynchronous teleport finished is not known.
				invoke(async, player, location);
				return TeleportResult.ASYNC;
			} catch (RuntimeException ignored) {
				// 레지온 서버가 아니면 동기 시도로 넘어갑니다.
				if (Reflect.isRegionized()) {
					return TeleportResult.FAILED;
				}
			}
		} else if (Reflect.isRegionized()) {
			// 레지온 서버에서는 동기 teleport 를 쓰지 않습니다.
			return TeleportResult.FAILED;
		}

		final Method sync = findMethod(player.getClass(), "teleport", location.getClass());
		if (sync == null) {
			return TeleportResult.FAILED;
		}

		try {
			final Object ok = invoke(sync, player, location);
			// A Boolean false return counts as failure; any other value, including null from a
			// void method, counts as success.
			return Boolean.FALSE.equals(ok) ? TeleportResult.FAILED : TeleportResult.SYNC;
		} catch (RuntimeException ignored) {
			return TeleportResult.FAILED;
		}
	}

	/**
	 * Folia 전역 리전 스케줄러(getGlobalRegionScheduler)에서 작업을 실행합니다.
	 */
	static boolean runGlobal(final Object server, final Object plugin, final Runnable task) {
		if (server == null || plugin == null || task == null) {
			return false;
		}
		final Method getScheduler = findMethod(server.getClass(), "getGlobalRegionScheduler");
		if (getScheduler == null) {
			return false;
		}

		final Object scheduler;
		try {
			scheduler = invoke(getScheduler, server);
		} catch (RuntimeException ignored) {
			return false;
		}
		if (scheduler == null) {
			return false;
		}

		// The plugin's runtime class is used as the lookup type, so an execute parameter typed as
		// an interface or base class of the plugin still matches.
		final Method execute = findMethod(scheduler.getClass(), "execute", plugin.getClass(), Runnable.class);
		if (execute == null) {
			return false;
		}
		try {
			invoke(execute, scheduler, plugin, task);
			return true;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * 객체의 getScheduler() 결과를 돌려줍니다. 메서드가 없거나 호출이 실패하면 null 입니다.
	 */
	static Object getScheduler(final Object object) {
		if (object == null) {
			return null;
		}
		final Method getScheduler = findMethod(object.getClass(), "getScheduler");
		if (getScheduler == null) {
			return null;
		}
		try {
			return invoke(getScheduler, object);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * 일회성 예약(EntityScheduler.run 계열) — task 를 Consumer 로 감싸 넘깁니다.
	 */
	static boolean runTask(final Object entity, final Object plugin, final Runnable task, final Runnable retired) {
		final Object entityScheduler = getScheduler(entity);
		if (entityScheduler == null || plugin == null) {
			return false;
		}
		final Method run = findMethod(entityScheduler.getClass(), "run", plugin.getClass(), java.util.function.Consumer.class,
				Runnable.class);
		if (run == null) {
			return false;
		}

		// Adapts the plain Runnable to the Consumer the scheduler expects; the argument passed to
		// accept is ignored.
		final java.util.function.Consumer<Object> consumer = new java.util.function.Consumer<Object>() {
			@Override
			public void accept(final Object t) {
				task.run();
			}
		};
		try {
			// A null return from run is treated as not scheduled.
			return invoke(run, entityScheduler, plugin, consumer, retired) != null;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/** 정기 예약 핸들 — cancel() 을 지원합니다. */
	interface ScheduledHandle {
		void cancel();
	}

	/**
	 * 고정 주기 예약(EntityScheduler.runAtFixedRate 계열) — 지연과 주기는 최소 1 틱으로 맞추고,
	 * 취소 가능한 핸들을 돌려줍니다. 실패하면 null 입니다.
	 */
	static ScheduledHandle runAtFixedRate(final Object entity, final Object plugin, final Runnable task,
			final Runnable retired, final long initialDelayTicks, final long periodTicks) {
		final Object entityScheduler = getScheduler(entity);
		if (entityScheduler == null || plugin == null) {
			return null;
		}
		final Method schedule = findMethod(entityScheduler.getClass(), "runAtFixedRate", plugin.getClass(),
				java.util.function.Consumer.class, Runnable.class, long.class, long.class);
		if (schedule == null) {
			return null;
		}

		final java.util.function.Consumer<Object> consumer = new java.util.function.Consumer<Object>() {
			@Override
			public void accept(final Object t) {
				task.run();
			}
		};
		final Object handle;
		try {
			// Both times are clamped to at least one tick; for example, a delay of 0 and a period
			// of -5 are passed as 1 and 1.
			handle = invoke(schedule, entityScheduler, plugin, consumer, retired, Long.valueOf(Math.max(1, initialDelayTicks)),
					Long.valueOf(Math.max(1, periodTicks)));
		} catch (RuntimeException ignored) {
			return null;
		}
		if (handle == null) {
			return null;
		}
		return new ScheduledHandle() {
			@Override
			public void cancel() {
				// cancel is looked up on the handle's class only when called, and a missing method
				// or a failing call is silently ignored.
				final Method c = findMethod(handle.getClass(), "cancel");
				if (c == null) {
					return;
				}
				try {
					invoke(c, handle);
				} catch (RuntimeException ignored) {
				}
			}
		};
	}
}
