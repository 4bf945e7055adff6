/*
 * Checks that LoginEventDispatcher calls an observer's methods by the event marked on them: Login
 * and Any run on login, Logout and Any on logout. An unmarked method never runs, whatever its
 * access. When a class declares no marked method, the marked public methods it inherits are used
 * instead.
 */
package com.zaltatro.common.base.login;

import static org.junit.Assert.assertEquals;

import c.a.a.a.a.c.d.l.a;
import c.a.a.a.a.c.d.l.b;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LoginEventDispatcherTest {
    /**
     * The marked methods are private, package-private and public, so a call to the private
     * loggedIn shows that access does not matter.
     */
    static class Observer {
        final List<String> calls = new ArrayList<>();

        @b(event = a.Login)
        private void loggedIn() {
            calls.add("login");
        }

        @b(event = a.Logout)
        void loggedOut() {
            calls.add("logout");
        }

        @b(event = a.Any)
        public void changed() {
            calls.add("any");
        }

        public void notAnnotated() {
            calls.add("plain");
        }
    }

    public static class Base {
        final List<String> calls = new ArrayList<>();

        @b(event = a.Logout)
        public void inherited() {
            calls.add("inherited");
        }
    }

    /** Declares no annotated method of its own, so the public inherited ones are used. */
    public static class Derived extends Base {
        public void own() {
        }
    }

    @Test
    public void runsAnnotatedMethodsByEvent() {
        // The dispatcher is one shared instance, so each test checks only its own observer's list.
        LoginEventDispatcher dispatcher = LoginEventDispatcher.getInstance();
        Observer observer = new Observer();
        dispatcher.subscribe(observer);

        dispatcher.onLogin();
        // The list is sorted first because reflection returns methods in no fixed order.
        Collections.sort(observer.calls);
        assertEquals(List.of("any", "login"), observer.calls);
        observer.calls.clear();

        dispatcher.onLogout();
        Collections.sort(observer.calls);
        assertEquals(List.of("any", "logout"), observer.calls);
    }

    @Test
    public void fallsBackToInheritedPublicMethods() {
        LoginEventDispatcher dispatcher = LoginEventDispatcher.getInstance();
        Derived observer = new Derived();
        dispatcher.subscribe(observer);

        dispatcher.onLogin();
        assertEquals(List.of(), observer.calls);
        dispatcher.onLogout();
        assertEquals(List.of("inherited"), observer.calls);
    }
}
