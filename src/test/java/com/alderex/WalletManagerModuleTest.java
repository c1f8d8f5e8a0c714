/*
 * Drives WalletManagerModule through Host. Robolectric's package manager decides which activities
 * resolve, and its started-activity queue shows what was launched. Each call blocks in
 * Answer.await until the promise settles.
 */
package com.alderex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.quaretro.example.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WalletManagerModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit creates a new instance for each test, so every test gets a new context and new modules.
   */
  private final WalletManagerModule wallet = Host.module(Host.context(), "NativeWalletManager");

  /**
   * Passes the Answer's promise to the module method and waits up to ten seconds for it to settle.
   */
  private static Host.Answer call(Consumer<Promise> method) {
    Host.Answer answer = new Host.Answer();
    method.accept(answer.promise);
    return answer.await();
  }

  @Test
  public void savesTokenWithAnAppThatTakesTheLink() {
    // An activity filter matching https links on pay.google.com lets canAddPasses resolve true and
    // gives the save link a target.
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("https");
    filter.addDataAuthority("pay.google.com", null);
    ComponentName saver = new ComponentName("com.example.wallet", "com.example.wallet.Save");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(saver);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(saver, filter);
    assertEquals(true, call(wallet::canAddPasses).value());
    assertEquals(true, call(p -> wallet.addPassToGoogleWallet("eyJ0", p)).value());
    // The token is appended to the save link unchanged.
    assertEquals("https://pay.google.com/gp/v/save/eyJ0", shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test
  public void rejectsWithNoAppEmptyTokenOrMissingFile() {
    // With checkActivities on, a start that nothing resolves throws ActivityNotFoundException,
    // which start turns into NO_APP. The download test leaves it off, so its view intent is
    // recorded even though no pass app is registered.
    shadowOf(app).checkActivities(true);
    assertEquals(false, call(wallet::canAddPasses).value());
    assertEquals("NO_APP", call(p -> wallet.addPassToGoogleWallet("eyJ0", p)).code());
    assertEquals("INVALID_TOKEN", call(p -> wallet.addPassToGoogleWallet("", p)).code());
    assertEquals("FILE_NOT_FOUND", call(p -> wallet.showAddPassControllerFromFile("/none.pkpass", p)).code());
  }

  @Test
  public void downloadsPassWithHeadersThenViewsIt() throws Exception {
    // Port 0 lets the system choose a free port, which is read back when the URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/pass", exchange -> {
      boolean allowed = "Bearer k".equals(exchange.getRequestHeaders().getFirst("Authorization"));
      // With the right Authorization header the server sends 200 and the four bytes PASS. Without
      // it the server sends 401 with no body (-1), so getInputStream throws and the second
      // download rejects with DOWNLOAD_FAILED.
      exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? 4 : -1);
      if (allowed) {
        exchange.getResponseBody().write("PASS".getBytes());
      }
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pass";
      JavaOnlyMap headers = JavaOnlyMap.of("Authorization", "Bearer k");
      assertEquals(true, call(p -> wallet.addPassFromUrl(url, headers, p)).value());
      Intent view = shadowOf(app).getNextStartedActivity();
      assertEquals("application/vnd.apple.pkpass", view.getType());
      // Reading through the content resolver checks that the FileProvider URI leads back to the
      // downloaded bytes.
      try (InputStream pass = app.getContentResolver().openInputStream(view.getData())) {
        assertEquals("PASS", new String(pass.readAllBytes()));
      }
      assertEquals("DOWNLOAD_FAILED", call(p -> wallet.addPassFromUrl(url, null, p)).code());
    } finally {
      server.stop(0);
    }
  }
}
