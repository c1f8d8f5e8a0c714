/*
 * Implements the wallet spec with Android intents. canAddPasses only probes whether any activity
 * would take the save link or a pass file view. addPassFromUrl downloads on a thread of its own
 * into the cache directory, then passes the file to showAddPassControllerFromFile, which serves it
 * through the app's FileProvider. Every launch goes through start, which resolves true or rejects,
 * and hasPass and removePass always reject with UNSUPPORTED.
 */
package com.alderex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * Hands passes to the device's apps by intents: Google Wallet's save link for a pass token, and
 * the view of a pass file for an app that opens pass files.
 */
public class WalletManagerModule extends NativeWalletManagerSpec {
  private static final String SAVE_LINK = "https://pay.google.com/gp/v/save/";
  private static final String PASS_TYPE = "application/vnd.apple.pkpass";
  private static final String WALLET_PACKAGE = "com.google.android.apps.walletnfcrel";

  public WalletManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void canAddPasses(Promise promise) {
    PackageManager pm = getReactApplicationContext().getPackageManager();
    // Resolves true if some activity would take the save link or a pass-typed content URI under
    // the app's .passes authority. resolveActivity only matches filters, so no file has to exist
    // and nothing is started.
    promise.resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(SAVE_LINK)).resolveActivity(pm) != null
        || passIntent(Uri.parse("content://" + getReactApplicationContext().getPackageName() + ".passes/pass.pkpass"))
            .resolveActivity(pm) != null);
  }

  @Override
  public void addPassFromUrl(String url, @Nullable ReadableMap headers, Promise promise) {
    // The download runs on a thread of its own, so the method returns at once and the promise is
    // settled later from that thread.
    new Thread(() -> {
      File file;
      try {
        // Each download gets a new, uniquely named file in the cache directory.
        file = File.createTempFile("pass", ".pkpass", getReactApplicationContext().getCacheDir());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
          // Header values that are not strings are sent as String.valueOf renders them.
          headers.toHashMap().forEach((name, value) -> connection.setRequestProperty(name, String.valueOf(value)));
        }
        // getInputStream throws for an HTTP error status.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
          byte[] buffer = new byte[8192];
          // Copies 8 KiB at a time until read returns -1 at the end of the stream.
          for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
          }
        }
      } catch (IOException | RuntimeException e) {
        promise.reject("DOWNLOAD_FAILED", "Could not download the pass from " + url + ": " + e, e);
        return;
      }
      // Runs on the download thread, after try-with-resources has closed the file.
      showAddPassControllerFromFile(file.getPath(), promise);
    }).start();
  }

  @Override
  public void addPassToGoogleWallet(String jwtToken, Promise promise) {
    // Rejected before any intent is built.
    if (jwtToken == null || jwtToken.isEmpty()) {
      promise.reject("INVALID_TOKEN", "The pass token is empty");
      return;
    }
    start(new Intent(Intent.ACTION_VIEW, Uri.parse(SAVE_LINK + jwtToken)), promise);
  }

  @Override
  public void showAddPassControllerFromFile(String filePath, Promise promise) {
    File file = new File(filePath);
    // isFile is false both for a missing path and for a directory.
    if (!file.isFile()) {
      promise.reject("FILE_NOT_FOUND", "No pass file at " + filePath);
      return;
    }
    // Android 7 and later refuse file:// URIs in intents, so the file goes through the FileProvider.
    start(passIntent(FileProvider.getUriForFile(getReactApplicationContext(),
        getReactApplicationContext().getPackageName() + ".passes", file)), promise);
  }

  @Override
  public void hasPass(String deviceSerial, @Nullable String passTypeIdentifier, Promise promise) {
    unsupported(promise);
  }

  @Override
  public void removePass(String deviceSerial, @Nullable String passTypeIdentifier, Promise promise) {
    unsupported(promise);
  }

  @Override
  public void viewInWallet(String deviceSerial, @Nullable String passTypeIdentifier, Promise promise) {
    // Null when the Wallet package is not installed or has no launcher activity.
    Intent intent = getReactApplicationContext().getPackageManager().getLaunchIntentForPackage(WALLET_PACKAGE);
    if (intent == null) {
      promise.reject("NOT_INSTALLED", "Google Wallet is not installed");
      return;
    }
    start(intent, promise);
  }

  private static Intent passIntent(Uri uri) {
    // The read grant lets the receiving app open the content URI.
    return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, PASS_TYPE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  /**
   * Resolves true once started; an intent no installed app takes throws ActivityNotFoundException.
   */
  private void start(Intent intent, Promise promise) {
    try {
      // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not
      // from an activity.
      getReactApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (RuntimeException e) {
      // Any other RuntimeException, such as a SecurityException, rejects with START_FAILED; only
      // ActivityNotFoundException gives NO_APP.
      promise.reject(e instanceof ActivityNotFoundException ? "NO_APP" : "START_FAILED",
          "Could not start " + intent + ": " + e, e);
      return;
    }
    promise.resolve(true);
  }

  private static void unsupported(Promise promise) {
    promise.reject("UNSUPPORTED", "Android lets no app read or delete a wallet's passes");
  }
}
