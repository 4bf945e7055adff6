package c.a.a.a.a.c.d.l;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an observer method that LoginEventDispatcher runs on the given event.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface b {
    /**
     * The annotation is read by reflection at run time, which is why it has RUNTIME retention.
     */
    a event();
}
