/*
 * Keeps one shared list of weakly held observers and calls their methods annotated with b whose
 * event matches login or logout, or is a.Any. subscribe adds a weak reference, scans the
 * observer's class once into a per-class cache grouped by event, then drops cleared references.
 * onLogin and onLogout walk the list and invoke each live observer's cached matching methods
 * reflectively.
 */
package com.zaltatro.common.base.login

import c.a.a.a.a.c.d.l.a
import c.a.a.a.a.c.d.l.b

import java.lang.ref.WeakReference
import java.lang.reflect.Method

class LoginEventDispatcher private constructor() {
    /**
     * Filled once per class by findMethods and never emptied.
     */
    private val methodCache = mutableMapOf<Class<*>, MutableMap<a, MutableList<Method>>>()
    private val observers = mutableListOf<WeakReference<Any>>()

    companion object {
        @JvmStatic
        val instance: LoginEventDispatcher by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LoginEventDispatcher()
        }
    }

    fun onLogin() {
        val iterator = observers.iterator()
        while (iterator.hasNext()) {
            // Cleared references are skipped here, not removed.
            val observer = iterator.next().get() ?: continue

            // Classes with no annotated methods have no entry, so their instances are never
            // called.
            val methodsByEvent = methodCache[observer::class.java] ?: continue
            for (item in methodsByEvent) {
                if (item.key == a.Login || item.key == a.Any) {
                    for (method in item.value) {
                        method.isAccessible = true
                        // Invoked with no arguments, so matching methods must declare no
                        // parameters.
                        method(observer)
                    }
                }
            }
        }
    }

    fun onLogout() {
        val iterator = observers.iterator()
        while (iterator.hasNext()) {
            val observer = iterator.next().get() ?: continue

            val methodsByEvent = methodCache[observer::class.java] ?: continue
            for (item in methodsByEvent) {
                if (item.key == a.Logout || item.key == a.Any) {
                    for (method in item.value) {
                        method.isAccessible = true
                        method(observer)
                    }
                }
            }
        }
    }

    fun subscribe(loginEventObserver: Any) {
        // Subscribing the same object twice adds two references, so its methods then run twice per
        // event.
        observers.add(WeakReference(loginEventObserver))
        findMethods(loginEventObserver)
        clearUselessObserver()
    }

    /**
     * 清空弱引用空的观察者
     */
    private fun clearUselessObserver() {
        val iterator = observers.iterator()

        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.get() == null) {
                iterator.remove()
            }
        }
    }

    private fun findMethods(observer: Any) {
        val clz = observer::class.java
        // A class is scanned once, and later instances reuse its map.
        if (methodCache[clz] != null) return
        val methodListMap = mutableMapOf<a, MutableList<Method>>()
        var subscribe = false

        val declaredMethods = clz.declaredMethods
        for (method in declaredMethods) {
            val annotation = method.getAnnotation(b::class.java)
            annotation?.event ?: continue

            if (methodListMap[annotation.event] == null) {
                methodListMap[annotation.event] = mutableListOf()
            }

            methodListMap[annotation.event]?.add(method)
            subscribe = true
        }

        // Fall back to public methods, including inherited ones
        if (!subscribe) {
            // Reached only when no declared method is annotated; a subclass whose annotated
            // methods are public in its parent finds them here, but non-public inherited ones are
            // not found.
            val publicMethods = clz.methods
            for (method in publicMethods) {
                val annotation = method.getAnnotation(b::class.java)
                annotation?.event ?: continue

                if (methodListMap[annotation.event] == null) {
                    methodListMap[annotation.event] = mutableListOf()
                }

                methodListMap[annotation.event]?.add(method)
                subscribe = true
            }
        }

        // An empty scan stores nothing, so the class is rescanned on each later subscribe.
        if (subscribe) methodCache[clz] = methodListMap
    }
}
