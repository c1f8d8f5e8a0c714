/*
 * Builds a new list of the app's native modules for each context it is given, in a fixed order,
 * and supplies no view managers; callers such as Host.module key the modules by their names.
 */
package com.quaretro.custommodule;

import androidx.annotation.NonNull;

import com.alderex.WalletManagerModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.quaretro.tmodules.RNCustomTMModule;
import com.sunmi.peripheral.printer.InnerPrinterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's native modules with React Native. A device without the Sunmi printer service
 * gets no SunmiCustomModule.
 */
public class CustomModulePackage implements ReactPackage {
  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new BrotherCustomModule(reactContext));
    modules.add(new EFYCustomModule(reactContext));
    modules.add(new PDF2PNGModule(reactContext));
    modules.add(new ZebraCustomModule(reactContext));
    // Only InnerPrinterException is caught here. Any other exception from a constructor
    // propagates, and no list is returned.
    try {
      modules.add(new SunmiCustomModule(reactContext));
    } catch (InnerPrinterException e) {
      // no Sunmi printer service on this device
    }
    modules.add(new RNCustomTMModule(reactContext));
    modules.add(new WalletManagerModule(reactContext));
    return modules;
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
