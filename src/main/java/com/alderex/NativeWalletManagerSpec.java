/*
 * Declares the JavaScript-facing contract of a React Native wallet module: subclasses implement
 * each abstract method, and every method is asynchronous, reporting its outcome through the
 * Promise passed as its last argument.
 */
package com.alderex;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeWalletManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Registration name that getName returns, so JavaScript looks the module up under this exact
   * string.
   */
  public static final String NAME = "NativeWalletManager";

  public NativeWalletManagerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void canAddPasses(Promise promise);

  @ReactMethod
  public abstract void addPassFromUrl(String url, @Nullable ReadableMap headers, Promise promise);

  @ReactMethod
  public abstract void addPassToGoogleWallet(String jwtToken, Promise promise);

  @ReactMethod
  public abstract void showAddPassControllerFromFile(String filePath, Promise promise);

  /**
   * The pass type identifier may be null, so implementations must handle a lookup by device serial
   * alone.
   */
  @ReactMethod
  public abstract void hasPass(String deviceSerial, @Nullable String passTypeIdentifier, Promise promise);

  @ReactMethod
  public abstract void removePass(String deviceSerial, @Nullable String passTypeIdentifier, Promise promise);

  @ReactMethod
  public abstract void viewInWallet(String deviceSerial, @Nullable String passTypeIdentifier, Promise promise);
}
