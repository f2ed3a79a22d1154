/*
 * Lists saved posts from a Realm store, one row each, with buttons to download, play, share,
 * repost, open the post in Instagram, or open the poster's profile. Play, share and repost first
 * look for the row's saved file on disk and fall back to downloadData when it is missing.
 * downloadData saves the media into a folder on external storage, writes the new path into Realm
 * and into the in-memory row, posts a notification and asks the media scanner to index it. It then
 * runs the follow-up that its flags pick. The list, the Realm instance and the download manager
 * come from the caller and are shared with it, and swiping a row away deletes that row's Realm
 * records and removes it from the list.
 */
package com.misalia.instagrab.Adapters;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.instagrab.CaptionActivity;
import com.misalia.instagrab.Helper.ItemTouchHelperAdapter;
import com.misalia.instagrab.Models.DataDetail;
import com.misalia.instagrab.ProfileActivity;
import com.misalia.instagrab.R;
import com.misalia.instagrab.Utils.Const;
import com.misalia.instagrab.Utils.SharedPreferencesUtils;
import com.misalia.instagrab.VideoPlayActivity;
import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.muddzdev.styleabletoastlibrary.StyleableToast;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.List;

/**
 * Binds DataDetail rows to single_video_row views and, as an ItemTouchHelperAdapter, refuses moves
 * and deletes a row on dismiss.
 */
public class SavedVideoListAdapter extends RecyclerView.Adapter<SavedVideoListAdapter.MyViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Backing list whose indexes are the adapter positions. onItemDismiss removes from it, and
     * downloadData changes its elements in place, so the caller sees both kinds of change.
     */
    private List<DataDetail> dataDetails;
    /**
     * On API 23 and up this must be an Activity, because downloadData casts it to request the
     * storage permission. It also starts activities, shows dialogs and toasts, and reads
     * resources.
     */
    private Context mContext;
    /**
     * Queue that runs each DownloadRequest built in downloadData. Progress, completion and failure
     * come back through that request's listener.
     */
    private ThinDownloadManager downloadManager;
    /**
     * Open Realm used to find records by their "Id" field, update their saved paths inside a
     * transaction, and delete them on swipe.
     */
    private Realm realm;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Request code handed to requestPermissions. Nothing in this adapter handles the result, so
     * after granting, the user has to tap the button again to start the download.
     */
    private static final int RC_HANDLE_WRITE_PERM = 2;

    /**
     * Keeps the caller's objects as they are, without copying them, and gets the analytics
     * instance once for every event this adapter logs.
     */
    public SavedVideoListAdapter(List<DataDetail> dataDetails, Context mContext, ThinDownloadManager downloadManager, Realm realm) {
        this.dataDetails = dataDetails;
        this.mContext = mContext;
        this.downloadManager = downloadManager;
        this.realm = realm;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    /**
     * Finds the row views once per holder and wires every button. Each listener reads
     * getAdapterPosition when tapped, so a recycled holder acts on whichever row is bound to it at
     * that moment.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail, play_button, download_button, go_to_button, share_button, profile_image, profile_button, repost_button;
        public TextView username;
        public DonutProgress donut_progress;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            username = view.findViewById(R.id.username);
            play_button = view.findViewById(R.id.play_button);
            donut_progress = view.findViewById(R.id.donut_progress);
            download_button = view.findViewById(R.id.download_button);
            go_to_button = view.findViewById(R.id.go_to_button);
            share_button = view.findViewById(R.id.share_button);
            profile_image = view.findViewById(R.id.profile_image);
            profile_button = view.findViewById(R.id.profile_button);
            repost_button = view.findViewById(R.id.repost_button);
            download_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A video row downloads video_url, and a photo row downloads
                    // thumbnail_image_url as the full picture. All three follow-up flags are
                    // false, so the file is only saved, recorded and announced.
                    if (dataDetails.get(getAdapterPosition()).isVideo())
                        downloadData(dataDetails.get(getAdapterPosition()).getVideo_url(), play_button, donut_progress, getAdapterPosition(), false, false, false, dataDetails.get(getAdapterPosition()).isVideo(), dataDetails.get(getAdapterPosition()).getUsername());
                    else
                        downloadData(dataDetails.get(getAdapterPosition()).getThumbnail_image_url(), play_button, donut_progress, getAdapterPosition(), false, false, false, dataDetails.get(getAdapterPosition()).isVideo(), dataDetails.get(getAdapterPosition()).getUsername());
                }
            });
            play_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // playVideo either plays the local file or asks whether to download first. The
                    // play button and progress ring are passed along so a download can swap them.
                    playVideo(getAdapterPosition(), play_button, donut_progress);
                }
            });
            share_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // shareCheck shares the saved file if it is still on disk, or downloads it
                    // with shareAfter set.
                    shareCheck(getAdapterPosition(), play_button, donut_progress);
                }
            });
            go_to_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFirebaseAnalytics.logEvent("insta_view_post", null);
                    // Opens the post's link with ACTION_VIEW. If the Instagram app has a launch
                    // intent, the intent is pinned to that package so the link opens inside the
                    // app; otherwise any handler, such as a browser, may take it.
                    String link = dataDetails.get(getAdapterPosition()).getInstagramUrl();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    PackageManager manager = mContext.getPackageManager();
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity, which is the test used here.
                    Intent i = manager.getLaunchIntentForPackage("com.instagram.android");
                    if (i != null) {
                        intent.setPackage("com.instagram.android");
                    }
                    intent.setData(Uri.parse(link));
                    mContext.startActivity(intent);
                }
            });
            profile_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ProfileActivity receives the picture URL and the username under the extra
                    // keys "profile_picture" and "user_name".
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("profile_picture", dataDetails.get(getAdapterPosition()).getUser_profile_picture());
                    intent.putExtra("user_name", dataDetails.get(getAdapterPosition()).getUsername());
                    mContext.startActivity(intent);
                }
            });
            repost_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // repostCheck opens CaptionActivity with a local file, downloading it first
                    // with repostAfter set when needed.
                    repostCheck(getAdapterPosition(), play_button, donut_progress);
                }
            });
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_video_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Picks the thumbnail source. When a video path is recorded, the remote thumbnail URL is
        // loaded whether or not that file exists. Otherwise, a recorded photo path whose file
        // exists is loaded from disk, and every other case loads the remote URL. For example, a
        // photo row with a saved path whose file was deleted falls through to the URL.
        DataDetail dataDetail = dataDetails.get(position);
        if (dataDetail.getSaved_video_location() != null && !dataDetail.getSaved_video_location().isEmpty()) {
            File file = new File(dataDetail.getSaved_video_location());
            if (file.exists()) {
                Glide.with(mContext).load(dataDetail.getThumbnail_image_url()).into(holder.thumbnail);
            } else {
                Glide.with(mContext).load(dataDetail.getThumbnail_image_url()).into(holder.thumbnail);
            }
        } else if (dataDetail.getSaved_thumbnail_image_location() != null && !dataDetail.getSaved_thumbnail_image_location().isEmpty()) {

            File file = new File(dataDetail.getSaved_thumbnail_image_location());
            if (file.exists()) {
                Glide.with(mContext).load(Uri.fromFile(file)).into(holder.thumbnail);
            } else {
                Glide.with(mContext).load(dataDetail.getThumbnail_image_url()).into(holder.thumbnail);
            }
        } else {
            Glide.with(mContext).load(dataDetail.getThumbnail_image_url()).into(holder.thumbnail);
        }
        // Only video rows show the play button, and downloadData restores it after a download only
        // for videos, to match.
        if (dataDetail.isVideo()) {
            holder.play_button.setVisibility(View.VISIBLE);
        } else {
            holder.play_button.setVisibility(View.GONE);
        }
        Glide.with(mContext).load(dataDetail.getUser_profile_picture()).into(holder.profile_image);
        holder.username.setText(dataDetail.getUsername());
    }

    @Override
    public int getItemCount() {
        // Counts the live list, so it drops by one right after onItemDismiss removes an element.
        return dataDetails.size();
    }

    /**
     * Downloads url into the app folder and records the saved path for the row at position. At
     * most one of playAfter, shareAfter and repostAfter is true in the callers here; it picks the
     * follow-up run once the file is saved. The row is taken at position when the call is made,
     * and the callbacks update that row even if rows before it were removed meanwhile.
     */
    private void downloadData(String url, final ImageView playButton, final DonutProgress donutProgress, final int position, final boolean playAfter, final boolean shareAfter, final boolean repostAfter, final boolean isVideo, final String userName) {
        // The element is taken now, so the callbacks update this same object even if the list
        // shifts before the download ends.
        final DataDetail detail = dataDetails.get(position);
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // From API 23 the storage permission is granted at runtime and has to be checked. Older
        // versions take the else branch further down, which downloads at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(mContext,
                    perms[0]);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ((Activity)mContext).requestPermissions(perms, RC_HANDLE_WRITE_PERM);
            } else {
                // The progress ring takes the play button's place until the download ends in
                // either callback.
                playButton.setVisibility(View.GONE);
                donutProgress.setVisibility(View.VISIBLE);
                Uri downloadUri = Uri.parse(url);
                // Files go into a folder named by Const.FILE_NAME at the root of external storage.
                // The folder and any missing parents are created first if it does not exist.
                File dir = new File(Environment.getExternalStorageDirectory(), Const.FILE_NAME);
                final Uri destinationUri;
                if (dir.exists()) {
                    if (isVideo) {
                        // The name is the username, an underscore, the current time in
                        // milliseconds, and the extension. For example, user "alice" at
                        // 1234567890123 gives ".../alice_1234567890123.mp4", so repeated downloads
                        // of one user's posts get separate files.
                        destinationUri = Uri.parse(dir.getPath() + "/" + userName + "_" + System.currentTimeMillis() + ".mp4");
                    } else {
                        destinationUri = Uri.parse(dir.getPath() + "/" + userName + "_" + System.currentTimeMillis() + ".jpg");
                    }
                } else {
                    dir.mkdirs();
                    if (isVideo) {
                        destinationUri = Uri.parse(dir.getPath() + "/" + userName + "_" + System.currentTimeMillis() + ".mp4");
                    } else {
                        destinationUri = Uri.parse(dir.getPath() + "/" + userName + "_" + System.currentTimeMillis() + ".jpg");
                    }
                }
                // The request uses the library's default retry policy and high priority, and its
                // listener below handles every outcome.
                DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {
                                mFirebaseAnalytics.logEvent("post_downloaded", null);
                                new StyleableToast.Builder(mContext).text(mContext.getString(R.string.saved_to_gallery)).textColor(Color.WHITE)
                                        .icon(R.drawable.ic_checkbox_marked).backgroundColor(mContext.getResources().getColor(R.color.green)).build().show();
                                showNotification(destinationUri, isVideo, userName);
                                donutProgress.setVisibility(View.GONE);
                                if (isVideo) {
                                    playButton.setVisibility(View.VISIBLE);
                                }
                                // Every Realm record with this row's Id gets the new path. The
                                // path goes into the video field or the photo field depending on
                                // isVideo, and the list element is set in the same transaction,
                                // since a managed Realm object may only be changed inside one.
                                final RealmResults<DataDetail> results = realm.where(DataDetail.class)
                                        .equalTo("Id", detail.getId())
                                        .findAll();
                                realm.beginTransaction();
                                for (DataDetail dataDetail : results) {
                                    if (isVideo) {
                                        dataDetail.setSaved_video_location(destinationUri.getPath());
                                    } else {
                                        dataDetail.setSaved_thumbnail_image_location(destinationUri.getPath());
                                    }
                                }
                                if (isVideo) {
                                    detail.setSaved_video_location(destinationUri.getPath());
                                } else {
                                    detail.setSaved_thumbnail_image_location(destinationUri.getPath());
                                }
                                // Committing here makes the new path visible to later reads.
                                // playVideo, shareCheck and repostCheck then find the file and
                                // skip the download.
                                realm.commitTransaction();
                                // The follow-ups use destinationUri.getPath(), the plain file
                                // path, because VideoPlayActivity and CaptionActivity take a path
                                // in their "uri" and "destination_uri" extras.
                                if (playAfter) {
                                    Intent intent = new Intent(mContext, VideoPlayActivity.class);
                                    intent.putExtra("mode", "offline");
                                    intent.putExtra("uri", destinationUri.getPath());
                                    mContext.startActivity(intent);
                                }
                                if (shareAfter) {
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    // The share passes a FileProvider content URI and grants read
                                    // permission, so the receiving app can open a file that lives
                                    // in this app's folder.
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileProviderUri(destinationUri.getPath()));
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    if (detail.isVideo()) {
                                        shareIntent.setType("video/mp4");
                                    } else {
                                        shareIntent.setType("image/*");
                                    }
                                    mContext.startActivity(Intent.createChooser(shareIntent, "Share to"));
                                }
                                if (repostAfter) {
                                    Intent intent = new Intent(mContext, CaptionActivity.class);
                                    intent.putExtra("user_name", detail.getUsername());
                                    intent.putExtra("caption", detail.getCaption());
                                    intent.putExtra("destination_uri", destinationUri.getPath());
                                    intent.putExtra("isVideo", detail.isVideo());
                                    mContext.startActivity(intent);
                                }
                                // A null MIME type lets the media scanner infer the type from the
                                // extension, so the file shows up in the gallery.
                                scanFile(mContext, destinationUri.getPath(), null);
                                // A running count of successful downloads kept in shared
                                // preferences, read with a default of 0 and written back after
                                // adding one. For example, 4 becomes 5.
                                int count = (int) SharedPreferencesUtils.getParam(mContext, "com.misalia.musesave.COUNT", 0);
                                count++;
                                SharedPreferencesUtils.setParam(mContext, "com.misalia.musesave.COUNT", count);
                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                Bundle params = new Bundle();
                                params.putString("error_msg", errorMessage);
                                mFirebaseAnalytics.logEvent("post_download_failed", params);
                                donutProgress.setVisibility(View.GONE);
                                if (isVideo) {
                                    playButton.setVisibility(View.VISIBLE);
                                }
                                new StyleableToast.Builder(mContext).text("Download failed!").textColor(Color.WHITE)
                                        .backgroundColor(mContext.getResources().getColor(R.color.red)).build().show();
                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                                // progress is a percentage from 0 to 100 and goes onto the ring as
                                // text too, so 42 shows as "42%".
                                donutProgress.setProgress(progress);
                                donutProgress.setText(String.valueOf(progress) + "%");
                            }
                        });

                // add only queues the request and returns. Everything else happens later in the
                // listener above.
                downloadManager.add(downloadRequest);
            }
        } else {
            // Below API 23 the permission was granted at install time, so these steps repeat the
            // granted branch above without any check.
            playButton.setVisibility(View.GONE);
            donutProgress.setVisibility(View.VISIBLE);
            Uri downloadUri = Uri.parse(url);
            File dir = new File(Environment.getExternalStorageDirectory(), Const.FILE_NAME);
            final Uri destinationUri;
            if (dir.exists()) {
                if (isVideo) {
                    destinationUri = Uri.parse(dir.getPath() + "/" + userName + "_" + System.currentTimeMillis() + ".mp4");
                } else {
                    destinationUri = Uri.parse(dir.getPath() + "/" + userName + "_" + System.currentTimeMillis() + ".jpg");
                }
            } else {
                dir.mkdirs();
                if (isVideo) {
                    destinationUri = Uri.parse(dir.getPath() + "/" + userName + "_" + System.currentTimeMillis() + ".mp4");
                } else {
                    destinationUri = Uri.parse(dir.getPath() + "/" + userName + "_" + System.currentTimeMillis() + ".jpg");
                }
            }
            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                    .setRetryPolicy(new DefaultRetryPolicy())
                    .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                    .setDownloadListener(new DownloadStatusListener() {
                        @Override
                        public void onDownloadComplete(int id) {
                            mFirebaseAnalytics.logEvent("post_downloaded", null);
                            new StyleableToast.Builder(mContext).text(mContext.getString(R.string.saved_to_gallery)).textColor(Color.WHITE)
                                    .icon(R.drawable.ic_checkbox_marked).backgroundColor(mContext.getResources().getColor(R.color.green)).build().show();
                            showNotification(destinationUri, isVideo, userName);
                            donutProgress.setVisibility(View.GONE);
                            if (isVideo) {
                                playButton.setVisibility(View.VISIBLE);
                            }
                            final RealmResults<DataDetail> results = realm.where(DataDetail.class)
                                    .equalTo("Id", detail.getId())
                                    .findAll();
                            realm.beginTransaction();
                            for (DataDetail dataDetail : results) {
                                if (isVideo) {
                                    dataDetail.setSaved_video_location(destinationUri.getPath());
                                } else {
                                    dataDetail.setSaved_thumbnail_image_location(destinationUri.getPath());
                                }
                            }
                            if (isVideo) {
                                detail.setSaved_video_location(destinationUri.getPath());
                            } else {
                                detail.setSaved_thumbnail_image_location(destinationUri.getPath());
                            }
                            realm.commitTransaction();
                            if (playAfter) {
                                Intent intent = new Intent(mContext, VideoPlayActivity.class);
                                intent.putExtra("mode", "offline");
                                intent.putExtra("uri", destinationUri.getPath());
                                mContext.startActivity(intent);
                            }
                            if (shareAfter) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, fileProviderUri(destinationUri.getPath()));
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (detail.isVideo()) {
                                    shareIntent.setType("video/mp4");
                                } else {
                                    shareIntent.setType("image/*");
                                }
                                mContext.startActivity(Intent.createChooser(shareIntent, "Share to"));
                            }
                            if (repostAfter) {
                                Intent intent = new Intent(mContext, CaptionActivity.class);
                                intent.putExtra("user_name", detail.getUsername());
                                intent.putExtra("caption", detail.getCaption());
                                intent.putExtra("destination_uri", destinationUri.getPath());
                                intent.putExtra("isVideo", detail.isVideo());
                                mContext.startActivity(intent);
                            }
                            scanFile(mContext, destinationUri.getPath(), null);
                            int count = (int) SharedPreferencesUtils.getParam(mContext, "com.misalia.musesave.COUNT", 0);
                            count++;
                            SharedPreferencesUtils.setParam(mContext, "com.misalia.musesave.COUNT", count);
                        }

                        @Override
                        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                            Bundle params = new Bundle();
                            params.putString("error_msg", errorMessage);
                            mFirebaseAnalytics.logEvent("post_download_failed", params);
                            donutProgress.setVisibility(View.GONE);
                            if (isVideo) {
                                playButton.setVisibility(View.VISIBLE);
                            }
                            new StyleableToast.Builder(mContext).text("Download failed!").textColor(Color.WHITE)
                                    .backgroundColor(mContext.getResources().getColor(R.color.red)).build().show();
                        }

                        @Override
                        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                            donutProgress.setProgress(progress);
                            donutProgress.setText(String.valueOf(progress) + "%");
                        }
                    });

            // Queues the request exactly as the branch for API 23 and up does.
            downloadManager.add(downloadRequest);
        }
    }

    /**
     * Posts a high-priority notification that opens the saved file in a viewer when tapped. The
     * text and MIME type depend on whether the file is a video or a photo.
     */
    private void showNotification(Uri destinationUri, boolean isVideo, String userName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String message = "";
        if (isVideo) {
            message = "Video of " + userName + " downloaded from Instagram";
            // The viewer gets a FileProvider URI and, through the flag below, read permission,
            // just as the share intent does.
            intent.setDataAndType(fileProviderUri(destinationUri.getPath()), "video/*");
        } else {
            message = "Photo of " + userName + " downloaded from Instagram";
            intent.setDataAndType(fileProviderUri(destinationUri.getPath()), "image/*");
        }

        // NEW_TASK is needed because the notification starts the activity from outside any task of
        // this app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Request code 0 with no flags is passed for every notification.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        String CHANNEL_ID = "my_amp_channel_062471";// The id of the channel.

        // The later setSmallIcon call replaces the launcher icon set first, so getNotificationIcon
        // decides the icon shown.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Download Complete")
                        .setContentText(message)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setSmallIcon(getNotificationIcon())
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

        // Casting milliseconds to int keeps the low 32 bits. Downloads that finish in different
        // milliseconds get different IDs, so a new notification does not replace an earlier one.
        int notificationId = (int) System.currentTimeMillis();
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26, notifications are only shown through a channel, so one is created with the
        // app name and high importance. Creating it again with the same ID leaves the existing
        // channel in place.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = mContext.getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        if (mNotificationManager != null) {
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * The content URI of a saved file, from the app's FileProvider, which the app that receives it
     * can open.
     */
    private Uri fileProviderUri(String path) {
        // The authority comes from a string resource and has to match the provider declared in the
        // manifest. getUriForFile throws IllegalArgumentException for a path outside the
        // provider's configured roots.
        return FileProvider.getUriForFile(mContext, mContext.getString(R.string.file_provider_authority), new File(path));
    }

    /**
     * From Lollipop on, the status bar shows small icons as white silhouettes, so a white icon is
     * used there and the launcher icon before.
     */
    private int getNotificationIcon() {
        int notificationIcon;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationIcon = R.drawable.ic_stat_white_icon;
        } else {
            notificationIcon = R.mipmap.ic_launcher;
        }
        return notificationIcon;
    }

    /**
     * Looks for ACTION_SEND handlers of video/mp4 whose package or activity name contains
     * "musical", ignoring case, and stops at the first one. It targets that package with the row's
     * saved video as a file URI. If no app handles video/mp4 at all, it does nothing and shows no
     * toast.
     */
    public void repostMusicaly(int position) {
        Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
        targetedShareIntent.setType("video/mp4");
        PackageManager pm = mContext.getPackageManager();
        boolean isFound = false;
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(targetedShareIntent, 0);
        if (!resolveInfoList.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                if (resolveInfo.activityInfo.packageName.toLowerCase().contains("musical") || resolveInfo.activityInfo.name.toLowerCase().contains("musical")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dataDetails.get(position).getSaved_video_location())));
                    targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName);
                    isFound = true;
                    break;
                }
            }
            if (isFound) {
                mContext.startActivity(Intent.createChooser(targetedShareIntent, "Select"));
            } else {
                new StyleableToast.Builder(mContext).text("Could not open Musical.ly!").textColor(Color.WHITE)
                        .backgroundColor(mContext.getResources().getColor(R.color.red)).build().show();
            }
        }
    }

    /**
     * Plays the saved video directly when its file exists. Otherwise it asks whether to download
     * before playing, and both dialogs offer the same two choices with different wording.
     */
    private void playVideo(int position, final ImageView playButton, final DonutProgress donutProgress) {
        final DataDetail dataDetail = dataDetails.get(position);
        if (dataDetail.getSaved_video_location() != null && !dataDetail.getSaved_video_location().isEmpty()) {
            File file = new File(dataDetail.getSaved_video_location());
            if (file.exists()) {
                Intent intent = new Intent(mContext, VideoPlayActivity.class);
                intent.putExtra("mode", "offline");
                intent.putExtra("uri", dataDetail.getSaved_video_location());
                mContext.startActivity(intent);
            } else {
                // The recorded file is gone. "Yes" downloads again and then plays offline, while
                // "Just Play" streams video_url in "online" mode without saving.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Previously downloaded file could not be found. Do you want to download video to your SD card before you play it?");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // playAfter is true, so VideoPlayActivity starts with the new path
                                // once the download completes, and the other flags stay false.
                                downloadData(dataDetail.getVideo_url(), playButton, donutProgress, position, true, false, false, dataDetail.isVideo(), dataDetail.getUsername());
                            }
                        });

                builder.setNegativeButton(
                        "Just Play",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(mContext, VideoPlayActivity.class);
                                intent.putExtra("mode", "online");
                                intent.putExtra("uri", dataDetail.getVideo_url());
                                mContext.startActivity(intent);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            // No path was ever recorded, so the offer to save before playing is the same as above
            // with a shorter message.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("Do you want to download video to your SD card before you play it?");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            downloadData(dataDetail.getVideo_url(), playButton, donutProgress, position, true, false, false, dataDetail.isVideo(), dataDetail.getUsername());
                        }
                    });

            builder.setNegativeButton(
                    "Just Play",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(mContext, VideoPlayActivity.class);
                            intent.putExtra("mode", "online");
                            intent.putExtra("uri", dataDetail.getVideo_url());
                            mContext.startActivity(intent);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Returning false reports that no move took place, and the list order never changes.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemDismiss(final int position) {
        final RealmResults<DataDetail> results = realm.where(DataDetail.class)
                .equalTo("Id", dataDetails.get(position).getId())
                .findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();
            }
        });
        dataDetails.remove(position);
        // notifyItemRemoved animates only this row, and later rows shift up one position.
        notifyItemRemoved(position);
    }

    /**
     * For a video, checks the saved video path; for a photo, the saved photo path. If that file
     * exists it is shared through a chooser at once. Otherwise the matching URL is downloaded with
     * shareAfter set, and the share happens in onDownloadComplete.
     */
    private void shareCheck(int position, ImageView playButton, DonutProgress donutProgress) {
        DataDetail dataDetail = dataDetails.get(position);
        if (dataDetail.isVideo()) {
            if (dataDetail.getSaved_video_location() != null && !dataDetail.getSaved_video_location().isEmpty()) {
                File file = new File(dataDetail.getSaved_video_location());
                if (file.exists()) {
                    // "post_shared" is logged only when an existing file is shared. A share that
                    // follows a download logs "post_downloaded" instead.
                    mFirebaseAnalytics.logEvent("post_shared", null);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileProviderUri(dataDetail.getSaved_video_location()));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (dataDetail.isVideo()) {
                        shareIntent.setType("video/mp4");
                    } else {
                        shareIntent.setType("image/*");
                    }
                    mContext.startActivity(Intent.createChooser(shareIntent, "Share to"));
                } else
                    downloadData(dataDetails.get(position).getVideo_url(), playButton, donutProgress, position, false, true, false, dataDetail.isVideo(), dataDetail.getUsername());
            } else
                downloadData(dataDetails.get(position).getVideo_url(), playButton, donutProgress, position, false, true, false, dataDetail.isVideo(), dataDetail.getUsername());
        } else {
            if (dataDetail.getSaved_thumbnail_image_location() != null && !dataDetail.getSaved_thumbnail_image_location().isEmpty()) {
                File file = new File(dataDetail.getSaved_thumbnail_image_location());
                if (file.exists()) {
                    mFirebaseAnalytics.logEvent("post_shared", null);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileProviderUri(dataDetail.getSaved_thumbnail_image_location()));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (dataDetail.isVideo()) {
                        shareIntent.setType("video/mp4");
                    } else {
                        shareIntent.setType("image/*");
                    }
                    mContext.startActivity(Intent.createChooser(shareIntent, "Share to"));
                } else
                    downloadData(dataDetails.get(position).getThumbnail_image_url(), playButton, donutProgress, position, false, true, false, dataDetail.isVideo(), dataDetail.getUsername());
            } else
                downloadData(dataDetails.get(position).getThumbnail_image_url(), playButton, donutProgress, position, false, true, false, dataDetail.isVideo(), dataDetail.getUsername());
        }
    }

    /**
     * Logs "repost_clicked" on every tap, then opens CaptionActivity with the username, caption,
     * local path and media kind. When the saved file is missing it downloads first with
     * repostAfter set.
     */
    private void repostCheck(int position, ImageView playButton, DonutProgress donutProgress) {
        DataDetail dataDetail = dataDetails.get(position);
        mFirebaseAnalytics.logEvent("repost_clicked", null);
        if (dataDetail.isVideo()) {
            if (dataDetail.getSaved_video_location() != null && !dataDetail.getSaved_video_location().isEmpty()) {
                File file = new File(dataDetail.getSaved_video_location());
                if (file.exists()) {
                    Intent intent = new Intent(mContext, CaptionActivity.class);
                    intent.putExtra("user_name", dataDetail.getUsername());
                    intent.putExtra("caption", dataDetail.getCaption());
                    // CaptionActivity gets the plain file path here, the same form
                    // onDownloadComplete passes it.
                    intent.putExtra("destination_uri", dataDetail.getSaved_video_location());
                    intent.putExtra("isVideo", dataDetail.isVideo());
                    mContext.startActivity(intent);
                } else
                    downloadData(dataDetails.get(position).getVideo_url(), playButton, donutProgress, position, false, false, true, dataDetail.isVideo(), dataDetail.getUsername());
            } else
                downloadData(dataDetails.get(position).getVideo_url(), playButton, donutProgress, position, false, false, true, dataDetail.isVideo(), dataDetail.getUsername());
        } else {
            if (dataDetail.getSaved_thumbnail_image_location() != null && !dataDetail.getSaved_thumbnail_image_location().isEmpty()) {
                File file = new File(dataDetail.getSaved_thumbnail_image_location());
                if (file.exists()) {
                    Intent intent = new Intent(mContext, CaptionActivity.class);
                    intent.putExtra("user_name", dataDetail.getUsername());
                    intent.putExtra("caption", dataDetail.getCaption());
                    intent.putExtra("destination_uri", dataDetail.getSaved_thumbnail_image_location());
                    intent.putExtra("isVideo", dataDetail.isVideo());
                    mContext.startActivity(intent);
                } else
                    downloadData(dataDetails.get(position).getThumbnail_image_url(), playButton, donutProgress, position, false, false, true, dataDetail.isVideo(), dataDetail.getUsername());
            } else
                downloadData(dataDetails.get(position).getThumbnail_image_url(), playButton, donutProgress, position, false, false, true, dataDetail.isVideo(), dataDetail.getUsername());
        }
    }

    /**
     * Connection client that scans one file after the connection to the scanner opens and
     * disconnects once the scan reports back. Each scan has its own client and connection.
     */
    private static final class Client implements MediaScannerConnectionClient {

        private final String path;

        private final String mimeType;

        /**
         * Left null by the constructor and set by scanFile before connect is called, because the
         * connection needs the client when it is created.
         */
        MediaScannerConnection connection;

        public Client(String path, String mimeType) {
            this.path = path;

            this.mimeType = mimeType;
        }

        @Override
        public void onMediaScannerConnected() {

            // Scanning can start only after this callback, when the connection is open.
            connection.scanFile(this.path, this.mimeType);

        }

        @Override
        public void onScanCompleted(String path, Uri uri) {

            // Disconnecting after the single scan frees the binding, so the connection does not
            // stay open.
            connection.disconnect();

        }

    }

    /**
     * Creates the client, then the connection built around it, links them both ways, and connects.
     * The scan itself runs later in the client's callbacks, so this method returns before the file
     * is indexed.
     */
    public static void scanFile(Context context, String path, String mimeType) {

        Client scannerClient = new Client(path, mimeType);

        MediaScannerConnection scannerConnection = new MediaScannerConnection(context, scannerClient);

        scannerClient.connection = scannerConnection;
        scannerConnection.connect();

    }
}
