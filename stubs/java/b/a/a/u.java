package b.a.a;

import com.android.volley.VolleyError;

/**
 * Stand-in for Volley's VolleyError under its shrunk name; carries real Volley's error.
 */
public class u extends VolleyError {

    public u(VolleyError error) {
        super(error.getMessage(), error);
    }
}
