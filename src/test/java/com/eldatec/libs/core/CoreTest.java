/*
 * Exercises the core helpers under Robolectric: Broadcaster's publish and listen, EventManager's
 * ordered listener chain, Logger's listener gate, PlayerInfo's encrypted persistence and
 * Localization's language codes. Tests that broadcast or fire events idle the main looper before
 * asserting, because they expect delivery only once queued work runs there. Each test puts back
 * the static state it touches (the PlayerInfo instance, the logger listener, EventManager
 * registrations, the default Locale) so the next test starts from the same point.
 */
package com.eldatec.libs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * The application context that every Broadcaster, PlayerInfo and preference call in these
     * tests shares.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void broadcasterDeliversExtrasToListenersUntilUnregistered() {
        final List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getStringExtra("sku"));
            }
        };
        // Only "purchase" is listened to, so the list records the "sku" extra of that action
        // alone.
        Broadcaster.listen(context, "purchase", receiver);
        Broadcaster.build(context, "purchase").addExtra("sku", "gems").publish();
        // Nothing listens to "other", so this publish must add nothing to the list.
        Broadcaster.publish(context, "other");
        shadowOf(Looper.getMainLooper()).idle();
        Broadcaster.unregister(context, receiver);
        // Published after unregister, so "coins" must not arrive and the list keeps its single
        // "gems".
        Broadcaster.build(context, "purchase").addExtra("sku", "coins").publish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("gems"), received);
    }

    @Test
    public void eventManagerStopsAtTheListenerThatConsumesAndSkipsOnesThatThrow() {
        final List<String> calls = new ArrayList<>();
        // Its exception must be swallowed and the chain must go on, which is why "throwing" is
        // followed by "consuming hello".
        EventListener throwing = event -> { calls.add("throwing"); throw new IllegalStateException(); };
        // Returning true consumes the event, so "last" never runs for "hello".
        EventListener consuming = event -> { calls.add("consuming " + event); return true; };
        EventListener last = event -> { calls.add("last"); return false; };
        EventManager.get().register(throwing);
        EventManager.get().register(consuming);
        EventManager.get().register(last);
        EventManager.get().fire("hello");
        // A null event must reach no listener: the expected list holds only the two calls made for
        // "hello".
        EventManager.get().fire(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("throwing", "consuming hello"), calls);

        EventManager.get().unregister(consuming);
        EventManager.get().unregister(throwing);
        // With the first two listeners removed, "again" reaches "last", which becomes the third
        // entry.
        EventManager.get().fire("again");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("last", calls.get(2));
        // EventManager is a shared singleton, so the last listener is removed to keep it out of
        // later tests.
        EventManager.get().unregister(last);
    }

    @Test
    public void loggerReportsToItsListenerOnlyWhenEnabled() {
        final List<String> lines = new ArrayList<>();
        Logger.setListener(new Logger.LogListener() {
            @Override
            public void onLogReceived(int level, String tag, String message) {
                lines.add(tag + " " + message);
            }
        });
        Logger.setEnabled(false);
        // Logging is off here, so this line must not reach the listener.
        Logger.log(this, "hidden");
        Logger.setEnabled(true);
        // With a Class, the tag becomes "core:" plus the simple class name, and "%d" is formatted
        // with 3.
        Logger.log(EventManager.class, "count %d", 3);
        // "x" does not fit "%d"; instead of throwing, the message is passed on unformatted.
        Logger.warn("tag", "bad format %d", "x");
        Logger.setEnabled(false);
        Logger.setListener(null);
        assertEquals(List.of("core:EventManager count 3", "tag bad format %d"), lines);
    }

    @Test
    public void playerIdIsStoredEncryptedAndReadBack() {
        // Clearing the singleton makes init build a new instance from the stored preferences.
        PlayerInfo.sInstance = null;
        final List<String> changes = new ArrayList<>();
        PlayerInfo info = PlayerInfo.init(context);
        info.addListener(changes::add);
        info.setId("player-42");
        // Setting the same id again must not notify, and the empty id that follows is ignored, so
        // only one change is recorded.
        info.setId("player-42");
        info.setId("");
        assertEquals(List.of("player-42"), changes);

        // The raw preference under PlayerInfo's key must differ from the plain id and decrypt back
        // to it.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("UeiL8cofLfZBl105Pezn", null);
        assertNotEquals("player-42", stored);
        assertEquals("player-42", Encoder.decrypt(stored));
        // Encoder and Cipher must give the same ciphertext for the same input.
        assertEquals(Encoder.encrypt("x"), Cipher.encrypt("x"));

        PlayerInfo.sInstance = null;
        // A fresh instance reads the id back from preferences, and "player-42" survived the empty
        // setId.
        assertEquals("player-42", PlayerInfo.init(context).getId());
    }

    @Test
    public void localizationGivesChineseItsScript() {
        // Locale.setDefault changes the whole JVM, so the previous default is restored at the end.
        Locale previous = Locale.getDefault();
        Locale.setDefault(new Locale("zh", "TW"));
        // Chinese gets a script tag chosen by country (TW gives zh-Hant, CN gives zh-Hans); other
        // languages give only the language code, with the country read separately.
        assertEquals("zh-Hant", Localization.getLocaleLanguage());
        Locale.setDefault(new Locale("zh", "CN"));
        assertEquals("zh-Hans", Localization.getLocaleLanguage());
        Locale.setDefault(new Locale("pt", "BR"));
        assertEquals("pt", Localization.getLocaleLanguage());
        assertEquals("BR", Localization.getLocaleCountry());
        Locale.setDefault(previous);
    }
}
