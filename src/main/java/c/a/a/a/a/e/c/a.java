package c.a.a.a.a.e.c;

/**
 * Network APM data carried by a response.
 */
public class a {
}
