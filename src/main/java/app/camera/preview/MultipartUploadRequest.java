/*
 * Builds a multipart/form-data body for a Volley request and hands the raw NetworkResponse to the
 * listener without parsing it. Subclasses supply text fields by overriding getParams and files by
 * overriding getDataParts. getBody writes all text parts, then all file parts, then the closing
 * delimiter, each part opened by a boundary line.
 */
package app.camera.preview;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Sends multipart/form-data: each getParams() param as a text part and each getDataParts() entry as a
 * file part. The reply reaches the listener as raw bytes.
 */
public class MultipartUploadRequest extends Request<NetworkResponse> {

    /**
     * Fixed for the life of this request. getBodyContentType and getBody both read it, so the
     * header and the body separators always match.
     */
    public final String boundary = "asta360-" + System.currentTimeMillis();
    public final Response.Listener<NetworkResponse> listener;

    public MultipartUploadRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public Map<String, DataPart> getDataParts() {
        // Null means there are no file parts, and getBody skips that loop. Subclasses override
        // this to attach files.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A param type=login becomes "--" + boundary, then CRLF, then
                    // Content-Disposition: form-data; name="type", then a blank line, then login
                    // and a CRLF. Keys and values are written as given.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            Map<String, DataPart> parts = getDataParts();
            if (parts != null) {
                for (Map.Entry<String, DataPart> entry : parts.entrySet()) {
                    DataPart part = entry.getValue();
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + entry.getKey() + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: "
                            + part.type + "\r\n\r\n").getBytes("UTF-8"));
                    // The file bytes go in unchanged between the part header's blank line and the
                    // trailing CRLF.
                    body.write(part.content);
                    body.write("\r\n".getBytes("UTF-8"));
                }
            }
            // The trailing "--" after the boundary marks the end of the multipart body.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The body is passed on as it came. parseCacheHeaders lets Volley's cache use the response
        // headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    public static class DataPart {
        public String fileName;
        public byte[] content;
        public String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
