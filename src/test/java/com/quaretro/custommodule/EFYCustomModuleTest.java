/*
 * Drives EFYCustomModule under Robolectric through four features: sounds that replace the player
 * in use, local notifications that are scheduled, replaced by id, removed and posted once due,
 * image sizes read over HTTP, and fonts registered with ReactFontManager. The module answers
 * through a Host.Answer, whose promise or callback it settles and whose await(), kind, args and
 * value() the tests read. Module state is checked through the private mp field, read reflectively,
 * or through Robolectric shadows of the platform services.
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.assets.ReactFontManager;
import com.quaretro.example.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EFYCustomModuleTest {
  /**
   * JUnit builds a new instance for each test method, so every test gets its own context and
   * module, and no player or alarm carries over.
   */
  private final ReactApplicationContext context = Host.context();
  private final EFYCustomModule module = Host.module(context, "EFYCustomModule");

  @Test
  public void aSecondSoundStopsTheOneStillPlaying() throws Exception {
    Host.soundLengths();
    module.playLikeSound();
    // mp holds the player in use; it is read again after the second sound because playBonusSound
    // puts a new player there.
    MediaPlayer like = ReflectionHelpers.getField(module, "mp");
    assertTrue(like.isPlaying());
    module.playBonusSound();
    // END is the state Robolectric's MediaPlayer shadow gives a released player, so the first
    // sound must be released, not only paused, before the second one plays.
    assertEquals("END", shadowOf(like).getState().name());
    assertTrue(((MediaPlayer) ReflectionHelpers.getField(module, "mp")).isPlaying());
  }

  @Test
  public void dueAlarmsPostTheirNotificationsUnlessRemoved() throws Exception {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // startDate is given in seconds, so now + 1 makes every alarm due one second from now.
    double now = System.currentTimeMillis() / 1000.0;
    // Two entries share id 1, and only the later one (Talk) is expected to post, so a repeated id
    // replaces the earlier alarm; its userInfo is expected in the notification's extras.
    module.configureLocalNotifications(JavaOnlyArray.of(
        JavaOnlyMap.of("id", 1, "title", "Old", "desc", "replaced", "startDate", now + 1),
        JavaOnlyMap.of("id", 1, "title", "Talk", "desc", "Room 4", "startDate", now + 1,
            "userInfo", JavaOnlyMap.of("event", "42")),
        JavaOnlyMap.of("id", 2, "title", "Lunch", "desc", "Hall", "startDate", now + 1)));
    // Id 99 was never scheduled and its removal must not fail, while removing 2 cancels Lunch.
    module.removeLocalNotifications(JavaOnlyArray.of(2, 99));
    Host.fireDueAlarms();
    // Firing before the start date must post nothing.
    assertEquals(0, shadowOf(manager).size());
    // 1200 ms passes the one-second start date with some margin.
    Thread.sleep(1200);
    Host.fireDueAlarms();
    List<Notification> posted = shadowOf(manager).getAllNotifications();
    // Exactly one notification is expected, since Old was replaced and Lunch removed.
    assertEquals(1, posted.size());
    Notification n = posted.get(0);
    assertEquals("EVENT7IFY", n.getChannelId());
    assertEquals("Talk Room 4 42", n.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getString("event"));
  }

  @Test
  public void imageSizeComesFromTheServedImageAndFailsWhereNothingAnswers() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A real 640x480 PNG, so the size can only come from decoding the bytes that were served.
    Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    // Port 0 lets the OS pick a free port, which is read back to build the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/a.png", exchange -> {
      // The declared length tells the client to read exactly png.size() bytes, and close() ends
      // the exchange.
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    int port = server.getAddress().getPort();
    try {
      Host.Answer answer = new Host.Answer();
      module.getImageSizeFromUrl("http://127.0.0.1:" + port + "/a.png", answer.promise);
      ReadableMap size = (ReadableMap) answer.await().value();
      assertEquals("640x480", size.getInt("width") + "x" + size.getInt("height"));
    } finally {
      server.stop(0);
    }
    // With the server stopped, the same URL gets no answer and the promise must be rejected.
    Host.Answer refused = new Host.Answer();
    module.getImageSizeFromUrl("http://127.0.0.1:" + port + "/a.png", refused.promise);
    assertEquals("reject", refused.await().kind);
  }

  @Test
  public void fontLoadsUnderItsNameOrSaysWhatIsWrong() {
    // The test depends on this system font file being present on the machine that runs it.
    String font = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    Host.Answer loaded = new Host.Answer();
    module.loadFontFromFile(JavaOnlyMap.of("filePath", font, "name", "Dejavu"), loaded.callback);
    // The callback reports null first for no error, then the name the font was registered under.
    assertNull(loaded.args[0]);
    assertEquals("Dejavu", loaded.args[1]);
    Typeface typeface = ReactFontManager.getInstance().getTypeface("Dejavu", Typeface.NORMAL,
        context.getAssets());
    // A non-null typeface that is not Typeface.DEFAULT shows that the name now resolves to the
    // loaded font.
    assertTrue(typeface != null && typeface != Typeface.DEFAULT);

    assertEquals("filePath property empty", load(module, JavaOnlyMap.of("name", "x")));
    assertEquals("invalid file", load(module, JavaOnlyMap.of("filePath", "/no/such.ttf")));
    // This context is built straight from the application with no current activity, and a valid
    // font path is passed, so only the missing activity can cause the error.
    EFYCustomModule noActivity = new EFYCustomModule(new BridgeReactContext(RuntimeEnvironment.getApplication()));
    assertEquals("Invalid activity", load(noActivity, JavaOnlyMap.of("filePath", font)));
  }

  /**
   * Runs one load on its own Answer and returns value(), which the assertions compare with an
   * error message.
   */
  private static Object load(EFYCustomModule module, ReadableMap options) {
    Host.Answer answer = new Host.Answer();
    module.loadFontFromFile(options, answer.callback);
    return answer.value();
  }
}
