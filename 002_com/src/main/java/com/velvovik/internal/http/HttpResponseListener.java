/*
 * Callback interface receiving a non-null HttpResponse through onReceiveHttpResponse.
 */
package com.velvovik.internal.http;

import androidx.annotation.NonNull;

public interface HttpResponseListener {

    void onReceiveHttpResponse(@NonNull HttpResponse data);

}
