package b.a.a;

/**
 * Stand-in for Volley's NetworkResponse under its shrunk name: a is the response body.
 */
public class k {

    public final byte[] a;

    public k(byte[] data) {
        a = data;
    }
}
