package b.a.a;

/**
 * Stand-in for Volley's Response under its shrunk name: b_2 is the response listener and a_2 the
 * error listener; both are called on the main thread.
 */
public class p {

    public interface b_2<T> {
        void a(T response);
    }

    public interface a_2 {
        void a(u error);
    }
}
