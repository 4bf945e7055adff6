package c.a.a.a.a.c.d.l;

/**
 * Login events an observer method can subscribe to; Any runs on both.
 */
public enum a {
    /**
     * The test expects Any methods to run alongside the Login and Logout ones, not instead of
     * them.
     */
    Login, Logout, Any
}
