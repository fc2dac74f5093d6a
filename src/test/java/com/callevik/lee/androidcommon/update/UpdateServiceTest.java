/*
 * Drives the download path from UpdateManager.startUpdate through UpdateService, starting the
 * service the way the system would. The helper captures the requested service intent, builds and
 * starts the service with it, and waits until the service stops itself. Tests then inspect the
 * downloaded file, the installer activity intent and the notification view. The server returns the
 * byte array only for /files/app-2.0.apk and a 404 for any other path.
 */
package com.callevik.lee.androidcommon.update;

import static com.callevik.lee.androidcommon.TestSupport.await;
import static com.callevik.lee.androidcommon.TestSupport.respond;
import static com.callevik.lee.androidcommon.TestSupport.serve;
import static com.callevik.lee.androidcommon.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callevik.lee.androidcommon.utils.ResourceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 20000 bytes, zero-filled until the download test writes a pattern into them.
     */
    private final byte[] apk = new byte[20000];
    private HttpServer server;

    @Before
    public void serveApk() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = serve(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/files/app-2.0.apk")) {
                respond(exchange, 200, apk);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the service the way Android does with the intent that startUpdate asked for. */
    private void startUpdate(String url) throws Exception {
        // Under Robolectric this only records the service intent, so the service is built and
        // started by hand below.
        new UpdateManager(app).startUpdate(url);
        Intent intent = shadowOf(app).getNextStartedService();
        // The URL reaches the service as the "url" string extra.
        assertEquals(url, intent.getStringExtra("url"));
        UpdateService service = Robolectric.buildService(UpdateService.class, intent)
                .create().startCommand(0, 1).get();
        // The service stops itself whether the download succeeds or fails, so stopping is the wait
        // condition.
        await(shadowOf(service)::isStoppedBySelf);
    }

    @Test
    public void startUpdateDownloadsTheFileAndOpensTheInstaller() throws Exception {
        for (int i = 0; i < apk.length; i++) {
            // Casting to byte repeats a 256-value cycle across the array, so a truncated or
            // shifted copy fails the byte comparison.
            apk[i] = (byte) i;
        }

        startUpdate(url(server, "/files/app-2.0.apk"));

        // The file is saved under androidcommon/download on external storage, named after the last
        // segment of the URL path.
        File file = new File(Environment.getExternalStorageDirectory(), "androidcommon/download/app-2.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The installer is an ACTION_VIEW intent on the file URI with the APK MIME type.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void aFailedDownloadStopsWithoutInstalling() throws Exception {
        // A path the server answers with 404.
        startUpdate(url(server, "/files/missing.apk"));

        assertNull(shadowOf(app).getNextStartedActivity());
        // A failed download leaves no file behind.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "androidcommon/download/missing.apk").exists());
        // Notification id 0 carries the download status; its RemoteViews are inflated into a
        // throwaway parent so the text can be read.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("missing.apk", text(view, "tvFilename"));
        assertEquals("下载失败", text(view, "tvProcess"));
    }

    @Test
    public void aRestartWithoutAnIntentStopsTheService() {
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        // A null intent with START_FLAG_RETRY is how a restart without an intent arrives; the test
        // expects the service to stop itself at once.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String text(View view, String id) {
        // The view id is found by name through ResourceUtil, so renaming the id in the layout
        // breaks this lookup.
        return ((TextView) view.findViewById(ResourceUtil.getId(app, id)))
                .getText().toString();
    }
}
