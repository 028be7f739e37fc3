/*
 * Holds the ASCII RIFF and WEBP markers found in a WebP file header.
 */
package com.velvovik.internal.services;

import okio.ByteString;

public abstract class WebpSignatures {
    public static final ByteString riffMarker = ByteString.encodeUtf8("RIFF");
    public static final ByteString webpMarker = ByteString.encodeUtf8("WEBP");
}
