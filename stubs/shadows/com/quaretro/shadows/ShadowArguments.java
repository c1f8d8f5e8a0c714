// Stand-in for React Native's JNI bridge under Robolectric: Arguments.createMap/createArray make
// native maps and arrays, whose library can't load here, so they give React Native's own
// pure-Java JavaOnlyMap/JavaOnlyArray instead. The rest of Arguments runs as served.
package com.quaretro.shadows;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
