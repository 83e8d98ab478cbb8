/*
 * Test subclasses share one python3 stub server, held in a static field and started before a test
 * when none is running. startServer binds a free port, points the http.proxy properties at it, and
 * waits until it accepts connections; stopServer kills it after each test class. answerLater
 * briefly swaps the proxy for a socket the test answers itself, so it can act while a request is
 * still pending. waitFor drives Robolectric's main looper, and launch, open and openNext start
 * activities as the system would, with intents copied through a Parcel.
 */
package com.am.lovestatus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with stubs/server.py as the JVM's HTTP proxy, so the app's own
 * URLs reach it; what the server is asked goes to target/stub-server.log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * A relative path from the working directory. redirectOutput truncates it on each start, so
     * serverRequests only counts requests since the last restart.
     */
    static final File SERVER_LOG = new File("target/stub-server.log");
    /**
     * Static, so every subclass and test shares the same process until stopServer clears it.
     */
    private static Process server;

    @Before
    public void startServer() throws Exception {
        // A server that is already running is kept, including one an earlier test of the class
        // restarted with another status.
        if (server == null)
            startServer("false");
    }

    /** Restarts the server on a free port; status is what the admin API answers. */
    static void startServer(String status) throws Exception {
        stopServer();
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed again so the python process
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port), status)
                .redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
        // Sets the standard http.proxy system properties, so plain-HTTP connections that honour
        // them go to the stub server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Up to 200 tries 25 ms apart, about 5 s, before giving up.
        for (int i = 0; i < 200; i++) {
            // A successful connect means the server is listening; the socket is closed right away.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(25);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }

    /** Leaves the proxy setting on the closed port, so every request fails. */
    @AfterClass
    public static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            // Waits for the process to exit so its port and log file are released before a
            // restart.
            server.waitFor();
            server = null;
        }
    }

    /**
     * Runs start while the app's next request waits at a proxy of the test's own, then answers it
     * with body, or closes it unanswered when body is null.
     */
    static <T> T answerLater(Callable<T> start, String body) throws Exception {
        // Saved before the swap and restored at the end.
        String port = System.getProperty("http.proxyPort");
        T started;
        try (ServerSocket proxy = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            // If the app sends nothing, accept gives up with a SocketTimeoutException after 15 s.
            proxy.setSoTimeout(15000);
            // start runs while the proxy points at this socket, so the app's request waits in its
            // backlog until accept is reached.
            started = start.call();
            try (Socket socket = proxy.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!request.readLine().isEmpty()) ;
                // Content-Length is the character count, which matches the bytes written only for
                // single-byte text such as the ASCII JSON the tests pass. With a null body, the
                // socket closes unanswered and the app's request fails.
                if (body != null)
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
            }
        }
        // Only reached when start and accept succeed; otherwise the property still names the
        // closed test socket.
        System.setProperty("http.proxyPort", port);
        return started;
    }

    static long serverRequests(String line) throws IOException {
        // Counts log lines that equal line exactly, such as "GET " followed by a URL.
        return Files.readAllLines(SERVER_LOG.toPath()).stream().filter(line::equals).count();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void goOffline() {
        // With no active network, the app's connectivity check reports it is offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper, its clock too, until done holds, for at most 15 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idleFor advances the main looper's clock by 20 ms and runs what is due, so delayed
            // posts run too; the sleep below gives network threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean())
                return;
            // Checked after done, so a condition that holds on the last pass still passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Starts the manifest's launcher activity, as the launcher icon does. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // Takes the first launcher activity the package manager lists; get(0) throws if there is
        // none.
        ResolveInfo info = app().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return open((Class<Activity>) Class.forName(info.activityInfo.name), intent);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity that from starts next, and opens it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openNext(Activity from) throws Exception {
        // peek does not consume the intent; getNextStartedActivity on the next line does.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = handedOver(shadowOf(from).getNextStartedActivity());
        return open((Class<T>) Class.forName(next.getComponent().getClassName()), next);
    }

    /** The intent as the system hands it to the activity it starts: a copy through a Parcel. */
    static Intent handedOver(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Serializable extras are written out and read back as new objects, so the test sees what
        // a receiving activity gets, not the sender's instances.
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the beginning.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
