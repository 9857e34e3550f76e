/*
 * WebView client that serves raw app resources for URIs with the resource scheme. buildUri puts a
 * raw resource id in the path and the mime type and encoding in query parameters. Both
 * shouldInterceptRequest overloads parse such a URI back, open the raw resource and return it as
 * the response. Any other URI returns null, so the WebView loads it normally.
 */
package com.galsario.streamer.webresource;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.annotation.RequiresApi;

import java.io.InputStream;

/**
 * WebViewClient for supporting resource schema.
 */
public class ResourceWebViewClient extends WebViewClient {
    public static final String RESOURCE_SCHEME = "resource";

    public static final String MIME_PARAM = "mime";
    public static final String ENCODING_PARAM = "encoding";

    public static Uri buildUri(final @RawRes int resId, final @Nullable String mime, final @Nullable String encoding) {
        // Because a scheme and an authority are set, Uri.Builder makes the path absolute: resId 42
        // gives path "/42", which loadResponse strips back to "42".
        return new Uri.Builder()
                .scheme(RESOURCE_SCHEME)
                .authority("")
                .path(Integer.toString(resId))
                .appendQueryParameter(MIME_PARAM, mime)
                .appendQueryParameter(ENCODING_PARAM, encoding)
                .build();
    }

    private WebResourceResponse loadResponse(final @NonNull Context context, final @NonNull Uri uri) {
        final String mime = uri.getQueryParameter(MIME_PARAM);
        final String encoding = uri.getQueryParameter(ENCODING_PARAM);
        // A non-numeric path throws NumberFormatException and an unknown id throws
        // Resources.NotFoundException; the open stream is handed to the WebView to read.
        final int resId = Integer.parseInt(uri.getPath().substring(1));
        final InputStream is = context.getResources().openRawResource(resId);

        return new WebResourceResponse(mime, encoding, is);
    }

    public static boolean isResourceUri(final @NonNull Uri uri) {
        return RESOURCE_SCHEME.equals(uri.getScheme());
    }

    public static boolean isResourceUrl(final @NonNull String url) {
        // String form of isResourceUri for the older callback, matching the scheme prefix without
        // parsing.
        return url.startsWith(RESOURCE_SCHEME + ":");
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public @Nullable WebResourceResponse shouldInterceptRequest(final @NonNull WebView view, final @NonNull WebResourceRequest request) {
        final Uri uri = request.getUrl();
        if (!isResourceUri(uri))
            return null;

        return loadResponse(view.getContext(), uri);
    }

    @Override
    public @Nullable WebResourceResponse shouldInterceptRequest(final @NonNull WebView view, final @NonNull String url) {
        if (!isResourceUrl(url))
            return null;
        final Uri uri = Uri.parse(url);
        return loadResponse(view.getContext(), uri);
    }
}
