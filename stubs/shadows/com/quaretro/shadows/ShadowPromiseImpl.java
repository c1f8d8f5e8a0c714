// Stand-in for React Native's JNI bridge under Robolectric: PromiseImpl.reject builds its error map
// as a native map, whose library can't load here; this builds the same map (code, message,
// userInfo) as a JavaOnlyMap and hands it to the reject callback once, as PromiseImpl does.
package com.quaretro.shadows;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PromiseImpl.class)
public class ShadowPromiseImpl {
  @RealObject private PromiseImpl realPromise;

  @Implementation
  protected void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
    Callback reject = ReflectionHelpers.getField(realPromise, "reject");
    ReflectionHelpers.setField(realPromise, "resolve", null);
    ReflectionHelpers.setField(realPromise, "reject", null);
    if (reject == null) {
      return;
    }
    JavaOnlyMap error = new JavaOnlyMap();
    error.putString("code", code != null ? code : "EUNSPECIFIED");
    if (message == null && throwable != null) {
      message = throwable.getMessage();
    }
    error.putString("message", message != null ? message : "Error not specified.");
    error.putMap("userInfo", userInfo);
    reject.invoke(error);
  }
}
