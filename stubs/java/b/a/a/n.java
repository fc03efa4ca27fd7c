package b.a.a;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for Volley's Request under its shrunk name; hands on to real Volley's Request. g() is
 * the form params, b() the body content type and e() the headers that Volley sends.
 */
public abstract class n<T> extends Request<T> {

    public n(int method, String url, final p.a_2 errorListener) {
        super(method, url, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.a(new u(error));
            }
        });
    }

    public Map<String, String> g() {
        return null;
    }

    public String b() {
        return super.getBodyContentType();
    }

    public Map<String, String> e() {
        return Collections.emptyMap();
    }

    @Override
    protected Map<String, String> getParams() {
        return g();
    }

    @Override
    public String getBodyContentType() {
        return b();
    }

    @Override
    public Map<String, String> getHeaders() {
        return e();
    }
}
