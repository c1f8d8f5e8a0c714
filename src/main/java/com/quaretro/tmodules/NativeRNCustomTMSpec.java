package com.quaretro.tmodules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * NativeRNCustomTMSpec - TurboModule specification for Quaretro package.
 * 
 * This abstract class defines the interface for the RNCustomTM TurboModule.
 * It extends ReactContextBaseJavaModule and implements TurboModule.
 */
public abstract class NativeRNCustomTMSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * JavaScript looks the module up by this exact string, which getName returns.
     */
    public static final String NAME = "RNCustomTM";

    public NativeRNCustomTMSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * This blocks the JavaScript thread until it returns, so implementations must answer quickly.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean isRTL(String text); // synchronous method to determine if the given text is RTL
}
