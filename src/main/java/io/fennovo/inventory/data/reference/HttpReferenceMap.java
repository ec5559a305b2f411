package io.fennovo.inventory.data.reference;

import android.net.Uri;
import android.text.TextUtils;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Looks each code up with an HTTP GET; results are cached per code for the lifetime of this
 * object.
 */
public class HttpReferenceMap extends ReferenceMap {

    public OkHttpClient client;
    public String format;
    public String xpath = null;
    public boolean isEmptyValid = false;

    public HashMap<String, String> cache;

    public HttpReferenceMap(String uri) {
        super(uri);
        client = new OkHttpClient();
        format = "text";

        // parse options
        cache = new HashMap<>();
        // The _inv_ options are removed from the URL so they are not sent with each request.
        HttpUrl url = HttpUrl.parse(uri);
        if (url.queryParameter("_inv_format") != null) {
            format = url.queryParameter("_inv_format");
            url = url.newBuilder().removeAllQueryParameters("_inv_format").build();
        }
        if (url.queryParameter("_inv_xpath") != null) {
            xpath = url.queryParameter("_inv_xpath");
            url = url.newBuilder().removeAllQueryParameters("_inv_xpath").build();
        }
        if (url.queryParameter("_inv_iev") != null) {
            isEmptyValid = url.queryParameter("_inv_iev").equals("1");
            url = url.newBuilder().removeAllQueryParameters("_inv_iev").build();
        }
        this.uri = url.toString();
    }

    @Override
    public void load() {

    }

    @Override
    public HashMap<String, String> getFullMap() {
        return null;
    }

    public final String getBody(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // read response body
        try (Response response = client.newCall(request).execute()) {
            // Try-with-resources closes the response once the body has been read. An error status
            // fails like a lost connection, so its page is never taken for a name.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        }
    }

    public final String getReturnValue(String response) throws ReferenceNotFoundException {
        if ("text".equals(format)) {
            return response;
        } else if ("json".equals(format)) {

            if (TextUtils.isEmpty(xpath)) {
                throw new ReferenceNotFoundException("Json path is empty");
            }

            // parse json
            try {
                // A missing path gives null, which getReferenceOrThrow turns into a not-found
                // error. A number or other value is named by its text.
                return Objects.toString(JsonPath.read(response, xpath), null);
            } catch (PathNotFoundException e) {
                return null;
            }

        } else {
            throw new ReferenceNotFoundException("Unsupported format " + format);
        }
    }

    @Override
    public String getReferenceOrThrow(String ref) throws ReferenceNotFoundException {
        String refName = null;

        if (cache.containsKey(ref)) {
            refName = cache.get(ref);
        } else {
            // The stored URL is percent-encoded, so < and > are decoded before substitution; e.g.
            // ?id=<code> with ref 42 becomes ?id=42. The code is percent-encoded.
            String url = uri.replace("%3C", "<").replace("%3E", ">")
                    .replace("<code>", Uri.encode(ref));
            try {
                refName = getReturnValue(getBody(url));
                // Null and empty results are cached too, so they are not requested again; an
                // IOException caches nothing, so the code is retried next time.
                cache.put(ref, refName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An empty result is accepted only with _inv_iev=1 and an exact ""; null always throws.
        if (TextUtils.isEmpty(refName) && !(isEmptyValid && "".equals(refName))) {
            throw new ReferenceNotFoundException();
        }

        return refName;
    }
}
