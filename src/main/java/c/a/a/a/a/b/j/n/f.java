package c.a.a.a.a.b.j.n;

/**
 * Callback of the player's "more" dialog, handed in by the dialog that owns the receiver.
 */
public interface f {
    /** The playing song changed. */
    void c();

    /** Refresh the favourite button; true once the favourite list is ready. */
    void d(boolean listReady);
}
