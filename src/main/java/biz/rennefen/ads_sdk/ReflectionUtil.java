/*
 * Calls public methods, found by name and parameter types, through reflection, so a class can be
 * used without a compile-time dependency. Static calls resolve the class from its name and pass a
 * null receiver, while instance calls use the receiver's runtime class. Both go through
 * invokeMethod. Lookup and invocation failures are thrown to the caller, with exceptions raised by
 * the target wrapped in InvocationTargetException.
 */
package biz.rennefen.ads_sdk;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers for invoking methods through reflection.
 */
final class ReflectionUtil {

    /**
     * Calls the static getAdvertisingIdInfo(Context) of the named advertising-id client class and
     * returns its result untyped. ClassNotFoundException signals that the class is absent at run
     * time.
     */
    public static Object getAdvertisingIdInfo(final Context context)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        final String methodName = "getAdvertisingIdInfo";
        final Class<?>[] paramTypes = new Class<?>[]{Context.class};
        final Object[] args = new Object[]{context};
        return invokeStaticMethod(className, methodName, paramTypes, args);
    }

    public static Object invokeMethod(
            Class clazz,
            final String methodName,
            final Object receiver,
            final Class<?>[] paramTypes,
            final Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getMethod finds only public methods, including inherited ones.
        final Method method = clazz.getMethod(methodName, paramTypes);
        return method.invoke(receiver, args);
    }

    public static Object invokeInstanceMethod(
            final Object receiver,
            final String methodName,
            final Class<?>[] paramTypes,
            final Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class<?> clazz = receiver.getClass();
        return invokeMethod(clazz, methodName, receiver, paramTypes, args);
    }

    public static Object invokeStaticMethod(
            final String className,
            final String methodName,
            final Class<?>[] paramTypes,
            final Object... args)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class<?> clazz = Class.forName(className);
        return invokeMethod(clazz, methodName, null, paramTypes, args);
    }
}
