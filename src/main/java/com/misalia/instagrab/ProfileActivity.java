/*
 * Shows a user's profile picture from the intent, then replaces it with a higher-resolution one
 * read from the public profile page, and lets the user save it to shared storage. onCreate loads
 * the passed URL with Glide and starts fetchHighQualityDP, which overwrites profile_picture_url on
 * success, so a later download saves the HD image if the fetch finished first. downloadImage asks
 * for write permission when needed and queues the file on a ThinDownloadManager. On completion,
 * the media scanner indexes the file and a notification is posted that opens it. The download
 * manager is released in onDestroy.
 */
package com.misalia.instagrab;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.misalia.instagrab.Utils.Const;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.muddzdev.styleabletoastlibrary.StyleableToast;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProfileActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult; after a grant the user must tap download
     * again, because the result handler only creates the folder and shows a toast.
     */
    private static final int RC_HANDLE_WRITE_PERM = 2;
    private ThinDownloadManager downloadManager;
    private LinearLayout download_button;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ImageView profile_image;
    /**
     * Starts as the intent's URL and is replaced by the HD URL once fetchHighQualityDP parses the
     * page; downloadImage reads whichever value is current.
     */
    private String profile_picture_url;
    private String username;

    /**
     * Drives a single scan: connection must be set before connect() is called, because
     * onMediaScannerConnected uses it to start the scan and onScanCompleted uses it to disconnect.
     */
    private static final class Client implements MediaScannerConnection.MediaScannerConnectionClient {
        MediaScannerConnection connection;
        private final String mimeType;
        private final String path;

        public Client(String path, String mimeType) {
            this.path = path;
            this.mimeType = mimeType;
        }

        @Override
        public void onMediaScannerConnected() {
            this.connection.scanFile(this.path, this.mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            this.connection.disconnect();
        }
    }

    /**
     * Creates the client, then the connection that calls back into it, and links them before
     * connecting, so the field is set before any callback can fire.
     */
    public static void scanFile(Context context, String path, String mimeType) {
        Client client = new Client(path, mimeType);
        MediaScannerConnection connection = new MediaScannerConnection(context, client);
        client.connection = connection;
        connection.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.profile_picture_url = getIntent().getStringExtra("profile_picture");
        this.username = getIntent().getStringExtra("user_name");
        this.profile_image = findViewById(R.id.profile_image);
        // Shows the passed picture right away, so the screen is filled while the HD fetch runs.
        Glide.with(this).load(this.profile_picture_url).into(this.profile_image);
        this.downloadManager = new ThinDownloadManager();
        this.download_button = findViewById(R.id.download_button);
        this.download_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.this.downloadImage();
            }
        });
        fetchHighQualityDP();
    }

    private void fetchHighQualityDP() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading_msg_dp));
        progressDialog.show();
        // Fetches the profile page HTML as text; a null result (on failure) only closes the dialog
        // and keeps the original picture.
        Ion.with(this).load("https://www.instagram.com/" + this.username).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                progressDialog.dismiss();
                if (result == null) {
                    return;
                }
                Document doc = Jsoup.parse(result);
                Element body = doc.body();
                // Extract the JSON assigned to window._sharedData from the page scripts
                String json = "";
                Elements scriptElements = body.getElementsByTag("script");
                for (Element nextScript : scriptElements) {
                    // Captures the text after "window._sharedData " up to the first semicolon in a
                    // script. The first matching script wins, and if none match, json stays empty.
                    // A semicolon inside the JSON cuts the capture short, and the parse below then
                    // fails into the catch.
                    Pattern p = Pattern.compile(".*window._sharedData ([^;]*);");
                    Matcher m = p.matcher(nextScript.data());
                    if (m.find()) {
                        Log.d("Wren", m.group(1));
                        json = m.group(1);
                        break;
                    }
                    Log.d("Wren", "No match found!");
                }
                // Trims the capture to the outermost braces, dropping the leading "= "; for
                // example, = {"a":1} gives startPos 2, endPos 8 and the substring {"a":1}. An
                // empty or brace-less capture gives -1 and returns here, keeping the original
                // picture.
                int startPos = json.indexOf("{");
                int endPos = json.lastIndexOf("}");
                if (startPos < 0 || endPos < startPos) {
                    return;
                }
                json = json.substring(startPos, endPos + 1);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Walks entry_data.ProfilePage[0].graphql.user; any missing key or wrong type
                    // throws JSONException, which is reported to Crashlytics and leaves the
                    // current picture and URL unchanged.
                    JSONObject user = jsonObject.getJSONObject("entry_data").getJSONArray("ProfilePage").getJSONObject(0).getJSONObject("graphql").getJSONObject("user");
                    // Overwrites the shared URL so that a later download fetches this HD image.
                    ProfileActivity.this.profile_picture_url = user.getString("profile_pic_url_hd");
                    Glide.with(ProfileActivity.this).load(ProfileActivity.this.profile_picture_url).into(ProfileActivity.this.profile_image);
                    ProfileActivity.this.mFirebaseAnalytics.logEvent("dp_viewed", null);
                } catch (JSONException e2) {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(e2);
                }
            }
        });
    }

    private void downloadImage() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Runtime permission is requested only from API 23 up, and the install-time grant covers
        // older versions; when a request is made, this call returns without downloading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, perms[0]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(perms, RC_HANDLE_WRITE_PERM);
            return;
        }
        // Uses profile_picture_url as it is at tap time, which is still the intent URL if the HD
        // fetch has not finished or has failed.
        Uri downloadUri = Uri.parse(this.profile_picture_url);
        // The folder named by Const.FILE_NAME sits directly under the external storage root and is
        // created when missing.
        final File folder = new File(Environment.getExternalStorageDirectory(), Const.FILE_NAME);
        final Uri destinationUri;
        if (folder.exists()) {
            // The name combines the username, "_profile_" and the current time in milliseconds,
            // for example ann_profile_<millis>.jpg, so separate saves get distinct names.
            destinationUri = Uri.parse(folder.getPath() + "/" + this.username + "_profile_" + System.currentTimeMillis() + ".jpg");
        } else {
            folder.mkdirs();
            destinationUri = Uri.parse(folder.getPath() + "/" + this.username + "_profile_" + System.currentTimeMillis() + ".jpg");
        }
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri).setRetryPolicy(new DefaultRetryPolicy()).setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH).setDownloadListener(new DownloadStatusListener() {
            @Override
            public void onDownloadComplete(int id) {
                ProfileActivity.this.mFirebaseAnalytics.logEvent("dp_downloaded", null);
                new StyleableToast.Builder(ProfileActivity.this).text(ProfileActivity.this.getString(R.string.saved_to_gallery)).textColor(Color.WHITE).icon(R.drawable.ic_checkbox_marked).backgroundColor(ProfileActivity.this.getResources().getColor(R.color.green)).build().show();
                // Passes a null MIME type, so the scanner infers the type from the .jpg extension;
                // the scan makes the file visible to gallery apps.
                ProfileActivity.scanFile(ProfileActivity.this, destinationUri.getPath(), null);
                // The notification opens the file through a FileProvider content URI rather than
                // the raw path, so the viewer reads it through the URI permission granted in
                // showNotification.
                ProfileActivity.this.showNotification(FileProvider.getUriForFile(ProfileActivity.this, ProfileActivity.this.getString(R.string.file_provider_authority), new File(destinationUri.getPath())), false, ProfileActivity.this.username);
            }

            @Override
            public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                ProfileActivity.this.mFirebaseAnalytics.logEvent("dp_download_failed", null);
                new StyleableToast.Builder(ProfileActivity.this).text("Download failed!").textColor(Color.WHITE).backgroundColor(ProfileActivity.this.getResources().getColor(R.color.red)).build().show();
            }

            @Override
            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
            }
        });
        this.downloadManager.add(downloadRequest);
    }

    /**
     * Posts a notification whose tap opens uri in a viewer for the given media type. On API 26 and
     * up, the channel is registered before notify, and registering an existing channel id again is
     * allowed.
     */
    private void showNotification(Uri uri, boolean isVideo, String username) {
        String message;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (isVideo) {
            message = "Profile video of " + username + " downloaded from Instagram";
            intent.setDataAndType(uri, "video/*");
        } else {
            message = "Profile photo of " + username + " downloaded from Instagram";
            intent.setDataAndType(uri, "image/*");
        }
        // The viewer starts in a fresh task, and the read grant lets it open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // setSmallIcon is called twice, and the later getNotificationIcon value is the one that
        // takes effect.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "my_amp_channel_062471").setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Download Complete").setContentText(message).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_SOUND).setSmallIcon(getNotificationIcon()).setContentIntent(pIntent).setAutoCancel(true);
        // The current time cast to int gives each download its own id, so a new notification does
        // not replace the previous one; the cast keeps only the low 32 bits, so the id can be
        // negative.
        int notificationId = (int) System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getResources().getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel("my_amp_channel_062471", name, NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        if (notificationManager != null) {
            notificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * From API 21, the status bar uses a separate drawable; earlier versions use the launcher
     * icon.
     */
    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_stat_white_icon;
        }
        return R.mipmap.ic_launcher;
    }

    /**
     * Only the mounted state counts as writable; read-only mounts and every other state return
     * false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_HANDLE_WRITE_PERM:
                // An empty grantResults means the request was interrupted; only a grant creates
                // the folder and shows the confirmation, while a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isExternalStorageWritable()) {
                        File folder = new File(Environment.getExternalStorageDirectory(), Const.FILE_NAME);
                        folder.mkdirs();
                    }
                    new StyleableToast.Builder(this).text(getString(R.string.permission_received_text)).duration(Toast.LENGTH_LONG).textColor(Color.WHITE).icon(R.drawable.ic_checkbox_marked).backgroundColor(getResources().getColor(R.color.green)).build().show();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the download manager created in onCreate before the activity is destroyed.
        this.downloadManager.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
