/*
 * Robolectric tests of how the app starts. A boot broadcast must start MainService. Starting
 * MainService must post its notification, enable the print service in secure settings only once,
 * set persist.wp.printer.init to 1, and register with the log server. Each test that needs the
 * service starts it through startMainService, so work the service posts has run before the
 * asserts.
 */
package com.meltatia.virtualprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.meltatia.virtualprinter.host.LogServerStandIn;
import com.meltatia.virtualprinter.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Jobs 1 to 3: boot, MainService's start, and its keep-alive registration. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates MainService and delivers one start command (flags 0, start id 1), then drains the
     * main looper so that work the service posted runs before the caller asserts.
     */
    private static void startMainService() {
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootCompletedStartsMainService() {
        // Idling the main looper delivers the broadcast before the queue of started services is
        // read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, MainService.class), started.getComponent());
    }

    @Test
    public void mainServiceShowsNotificationAndEnablesPrintServiceOnce() {
        startMainService();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(MainService.NOTIFICATION_BASE_NUMBER);
        assertEquals(app.getString(R.string.notif_title_bluetooth),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notif_content_bluetooth),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.meltatia.virtualprinter/.service.MeltaTiaPrintService",
                Settings.Secure.getString(app.getContentResolver(), MainService.ENABLED_PRINT_SERVICES));
        assertEquals("1", SystemProperties.get("persist.wp.printer.init"));

        // Clearing the setting and starting again checks the once-only rule: the service must not
        // write the setting again, and the property must stay 1.
        Settings.Secure.putString(app.getContentResolver(), MainService.ENABLED_PRINT_SERVICES, null);
        startMainService();
        assertNull(Settings.Secure.getString(app.getContentResolver(), MainService.ENABLED_PRINT_SERVICES));
        assertEquals("1", SystemProperties.get("persist.wp.printer.init"));
    }

    @Test
    public void mainServiceRegistersWithLogServer() {
        LogServerStandIn logServer = new LogServerStandIn();
        // Binding to the log server's component yields this LogServerStandIn, whose registered
        // list records each registration; exactly one entry is expected, the package and the
        // service class separated by a space.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.brarovik.log.server.ext", "com.brarovik.log.server.ext.LogServerExtService"), logServer);

        startMainService();

        assertEquals(Collections.singletonList("com.meltatia.virtualprinter com.meltatia.virtualprinter.service.MainService"),
                logServer.registered);
    }
}
