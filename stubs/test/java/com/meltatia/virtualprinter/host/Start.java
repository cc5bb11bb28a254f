package com.meltatia.virtualprinter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.provider.Settings;

import com.meltatia.virtualprinter.service.MainService;
import com.meltatia.virtualprinter.service.MeltaTiaPrintService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The start (not a test): runs the app under Robolectric, its host here, doing only the host's
 * part as Android would. It sends BOOT_COMPLETED to the manifest's receiver, creates the
 * MainService that the receiver asked for and gives it its start command, with the log server
 * stand-in bound for it; with a PDF file it also binds the print service through the print
 * spooler stand-in, discovers the printer and queues the file as a print job. It prints what the
 * app did, keeps it serving the BtPrint socket for the given seconds, then prints the printer
 * stand-in's output file.
 *
 * Usage: Start SECONDS [PDF]
 */
public class Start {

    public static void main(String[] args) throws Exception {
        System.setProperty("start.seconds", args[0]);
        System.setProperty("start.pdf", args.length > 1 ? args[1] : "");
        System.setProperty("printer.out", System.getProperty("printer.out", "target/printer.out"));
        Files.deleteIfExists(new File(System.getProperty("printer.out")).toPath());
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            LogServerStandIn logServer = new LogServerStandIn();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                    "com.brarovik.log.server.ext", "com.brarovik.log.server.ext.LogServerExtService"), logServer);

            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            System.out.println("boot: the receiver started " + started.getComponent().flattenToShortString());
            Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
            idle();

            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(notifications).getNotification(MainService.NOTIFICATION_BASE_NUMBER);
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("enabled print services: "
                    + Settings.Secure.getString(app.getContentResolver(), MainService.ENABLED_PRINT_SERVICES)
                    + ", persist.wp.printer.init = " + SystemProperties.get("persist.wp.printer.init"));
            System.out.println("log server told: " + logServer.registered);
            System.out.println("BtPrint socket: " + ShadowLocalServerSocket.socketPath("BtPrint"));

            String pdf = System.getProperty("start.pdf");
            if (!pdf.isEmpty()) {
                PrintSpoolerStandIn spooler = new PrintSpoolerStandIn(MeltaTiaPrintService.class);
                spooler.discover();
                for (PrinterInfo printer : spooler.printers) {
                    System.out.println("printer found: " + printer.getName() + " " + printer.getId());
                }
                int state = spooler.queue(new File(pdf).getName(), Files.readAllBytes(new File(pdf).toPath()));
                System.out.println("print job " + pdf + ": " + PrintJobInfo.stateToString(state)
                        + (spooler.error == null ? "" : ", " + spooler.error));
            }

            long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("start.seconds"));
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100);
                idle();
            }
            printOutput(new File(System.getProperty("printer.out")));
        }

        private static void idle() {
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** The output file, bytes outside printable ASCII as \xNN, at most 4000 of them. */
        private static void printOutput(File file) throws Exception {
            byte[] data = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < Math.min(data.length, 4000); i++) {
                int b = data[i] & 0xFF;
                text.append(b == '\n' || (b >= 0x20 && b < 0x7F) ? String.valueOf((char) b) : String.format("\\x%02x", b));
            }
            System.out.println("printer output " + file + " (" + data.length + " bytes):");
            System.out.println(text + (data.length > 4000 ? "..." : ""));
        }
    }
}
