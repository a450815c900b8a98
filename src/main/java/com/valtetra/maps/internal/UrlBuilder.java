/*
 * Builds a URL by appending URL-encoded name/value pairs, joined with '&', to a base URL; toString
 * adds '?' and the query only when a pair was appended.
 */
package com.valtetra.maps.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.annotation.Nullable;

public class UrlBuilder {

    private static final String UTF8 = "UTF-8";
    private final String url;
    private StringBuilder query;

    public UrlBuilder(String url) {
        this.url = url;
    }

    public UrlBuilder appendQuery(String name, Object value) {
        // Throws NullPointerException on a null value, unlike the String overload.
        return appendQuery(name, value.toString());
    }

    public UrlBuilder appendQuery(String name, @Nullable String value) {
        if (query == null)
            query = new StringBuilder();
        if (query.length() > 0)
            query.append('&');
        query.append(encode(name));
        // A null value appends the encoded name with no '=', such as "debug".
        if (value != null)
            query.append('=').append(encode(value));
        return this;
    }

    @Override
    public String toString() {
        if (query == null || query.length() == 0)
            return url;
        else return url + "?" + query;
    }

    private static String encode(String name) {
        try {
            // Form encoding turns a space into '+' and '&' into %26.
            return URLEncoder.encode(name, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
