package com.misalia.instagrab;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in servers of stubs/ once for the JVM, as the README does, and lets the main
 * looper run while the app waits for them.
 */
public final class StandIns {
    /** The notes server's port in R.string.notes_server_url. */
    static final int NOTES_PORT = 3000;
    private static final String PORT_PROPERTY = "instagrab.instagram.port";
    private static boolean ionRouted;
    /** While true, Ion's requests to the notes stand-in fail as if it could not be reached. */
    static volatile boolean notesDown;

    private StandIns() {
    }

    /** Starts both servers, if this JVM has not, and answers the Instagram stand-in's port. */
    public static synchronized int start() {
        if (System.getProperty(PORT_PROPERTY) == null) {
            try {
                int port = launch("stubs/InstagramServer.java", "0", "stubs/instagram/posts.tsv", "stubs/instagram/media");
                launch("stubs/NotesServer.java", String.valueOf(NOTES_PORT));
                System.setProperty(PORT_PROPERTY, String.valueOf(port));
                postNotes(port);
            } catch (IOException e) {
                throw new IllegalStateException("The stand-in servers did not start", e);
            }
        }
        return Integer.parseInt(System.getProperty(PORT_PROPERTY));
    }

    public static String instagram(String path) {
        return "http://www.instagram.com:" + start() + path;
    }

    private static int launch(String... args) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[args.length + 1];
        command[0] = java;
        System.arraycopy(args, 0, command, 1, args.length);
        final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) {
            throw new IOException(args[0] + " stopped: is its port taken?");
        }
        return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
    }

    /**
     * Twelve notes, so that the Most saved tab has two pages of ten: the fifth has no web URL
     * as its VideoURL, so page 1 lists nine rows and page 2 two more.
     */
    private static void postNotes(int port) throws IOException {
        for (int i = 1; i <= 12; i++) {
            String videoUrl = i == 5 ? "no url" : "http://www.instagram.com:" + port + "/media/skyline_clip.mp4";
            postNote("{\"musicallyUrl\":\"http://www.instagram.com:" + port + "/p/C2single/\","
                    + "\"thumbNailImageUrl\":\"http://www.instagram.com:" + port + "/media/skyline_cover.jpg\","
                    + "\"VideoURL\":\"" + videoUrl + "\",\"Caption\":\"Note " + i + "\",\"Username\":\"note" + i + "\"}");
        }
    }

    private static void postNote(String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + NOTES_PORT + "/notes").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException("The notes stand-in answered " + connection.getResponseCode());
        }
    }

    /**
     * Sends Ion's https requests for www.instagram.com (ProfileActivity's) to the Instagram
     * stand-in's http port, since https to a local server does not work under Robolectric, and
     * fails its requests to the notes stand-in while notesDown is true.
     */
    public static synchronized void routeIonToStandIns(Context context) {
        if (ionRouted) {
            return;
        }
        ionRouted = true;
        final int port = start();
        Ion.getDefault(context).getHttpClient().insertMiddleware(new SimpleMiddleware() {
            @Override
            public Cancellable getSocket(GetSocketData data) {
                Uri uri = data.request.getUri();
                if (notesDown && uri.getPort() == NOTES_PORT) {
                    data.connectCallback.onConnectCompleted(new IOException("The notes stand-in is down"), null);
                    return new SimpleCancellable();
                }
                if (!"https".equals(uri.getScheme()) || !"www.instagram.com".equals(uri.getHost())) {
                    return null;
                }
                return Ion.getDefault(context).getServer().connectSocket("127.0.0.1", port, data.connectCallback);
            }
        });
    }

    /** Lets the main looper run until the condition holds, for at most 15 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("Interrupted waiting for " + what);
            }
        }
    }
}
