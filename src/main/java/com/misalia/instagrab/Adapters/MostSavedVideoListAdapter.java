/*
 * Shows saved videos in a RecyclerView and keeps each row's saved file path in step with matching
 * Realm records. Binding chooses a local or remote thumbnail depending on whether the saved file
 * still exists. Clicks on download, play and share pass through downloadVideo, playVideo and
 * shareCheck. Those methods either open a player or caption screen at once or start a download
 * whose completion handler writes the new path to Realm and then runs the follow-up action chosen
 * by the caller. The list, the Realm instance and the download manager are shared by all rows, and
 * a swipe deletes both the row and its stored records.
 */
package com.misalia.instagrab.Adapters;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.instagrab.CaptionActivity;
import com.misalia.instagrab.Helper.ItemTouchHelperAdapter;
import com.misalia.instagrab.Models.DataDetail;
import com.misalia.instagrab.R;
import com.misalia.instagrab.Utils.SharedPreferencesUtils;
import com.misalia.instagrab.VideoPlayActivity;
import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.DonutProgress;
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
 * Lists saved videos and keeps them in step with Realm. Rows are matched to stored records by
 * "Id", and swiping a row away deletes its stored records. Clicks come from the view holder
 * and lead to download, play or share.
 */
public class MostSavedVideoListAdapter extends
        RecyclerView.Adapter<MostSavedVideoListAdapter.MyViewHolder> implements ItemTouchHelperAdapter {
    /**
     * Backing rows, indexed by adapter position; every click handler and the dismiss handler read
     * from it, so it must stay in the same order as the displayed items.
     */
    private List<DataDetail> dataDetails;
    private ThinDownloadManager downloadManager;
    private Realm realm;
    private Context mContext;
    /**
     * Request code passed to requestPermissions when write access to external storage is missing.
     */
    private static final int RC_HANDLE_WRITE_PERM = 2;

    public MostSavedVideoListAdapter(List<DataDetail> dataDetails, Context context, ThinDownloadManager downloadManager, Realm realm) {
        this.dataDetails = dataDetails;
        this.mContext = context;
        this.downloadManager = downloadManager;
        this.realm = realm;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_video_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(com.misalia.instagrab.Adapters.MostSavedVideoListAdapter.MyViewHolder holder, int position) {
        // Three cases pick the thumbnail: no saved path, saved file present, or saved path whose
        // file is gone. Only the middle case hides the download button.
        DataDetail detail = dataDetails.get(position);
        if (detail.getSaved_video_location() == null || detail.getSaved_video_location().isEmpty()) {
            Glide.with(mContext).load(detail.getThumbnail_image_url())
                    .into(holder.thumbnail);
            holder.download_button.setVisibility(View.VISIBLE);
        } else if (new File(detail.getSaved_video_location()).exists()) {
            // Glide is given the local video file itself, so the thumbnail comes from the
            // downloaded copy rather than the remote image URL.
            Glide.with(mContext).load(Uri.fromFile(new File(detail.getSaved_video_location())))
                    .into(holder.thumbnail);
            holder.download_button.setVisibility(View.GONE);
        } else {
            Glide.with(mContext).load(detail.getThumbnail_image_url())
                    .into(holder.thumbnail);
            holder.download_button.setVisibility(View.VISIBLE);
        }
        holder.username.setText(detail.getUsername());
    }

    @Override
    public int getItemCount() {
        return dataDetails.size();
    }

    /**
     * Returning false tells the touch helper that rows cannot be reordered; only swipe-to-dismiss
     * takes effect.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        // The query reads the row's Id before the row is removed from the list below, so this
        // order matters. All records sharing that Id are deleted, not just one.
        final RealmResults<DataDetail> results = realm.where(DataDetail.class).equalTo(
                "Id", dataDetails.get(position).getId()).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();
            }
        });
        // The list entry is removed and the change announced only after the Realm delete, so the
        // adapter's count and the notification stay consistent for the RecyclerView.
        dataDetails.remove(position);
        notifyItemRemoved(position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder  {
        public ImageView thumbnail, play_button, download_button, go_to_button, share_button, profile_image;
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

            // Every listener here reads getAdapterPosition at click time rather than capturing the
            // bind position, so it follows rows that have moved since binding.
            download_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A plain download: all three follow-up flags are false, so on completion it
                    // only saves, scans and counts.
                    downloadVideo(dataDetails.get(getAdapterPosition()).getVideo_url(), play_button,
                            donut_progress, getAdapterPosition(), false, false, false);
                }
            });

            play_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVideo(getAdapterPosition(), play_button, donut_progress);
                }
            });

            // The caption is optionally copied first, but both answers end in shareCheck, so
            // sharing continues whether or not the caption goes to the clipboard.
            share_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setMessage("Do you want the caption to be copied?");
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ClipboardManager clipboard = (ClipboardManager)
                                            mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.
                                            newPlainText("label", dataDetails.get(getAdapterPosition()).
                                                    getCaption());
                                    clipboard.setPrimaryClip(clip);
                                    new StyleableToast.Builder(mContext)
                                            .text("Caption is copied. Long press to paste anywhere.")
                                            .duration(Toast.LENGTH_LONG)
                                            .textColor(Color.WHITE)
                                            .backgroundColor(mContext.getResources().getColor(R.color.green))
                                            .build()
                                            .show();
                                    shareCheck(getAdapterPosition(), play_button, donut_progress);
                                }
                            });

                    alertDialogBuilder.setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    shareCheck(getAdapterPosition(), play_button, donut_progress);
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * On API 23 and above without write permission, this only requests it and returns. No download
     * starts, so the user must tap again after granting. mContext must then be an Activity for the
     * cast to succeed. The three boolean flags select what runs after a successful download: play,
     * open the caption screen, or repost.
     */
    private void downloadVideo(final String url, final ImageView playButton, final DonutProgress donut_progress,
                               final int position, boolean playAfter, boolean shareAfter, final boolean repostAfter) {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(mContext, perms[0]) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) mContext).requestPermissions(perms, RC_HANDLE_WRITE_PERM);
        } else {
            // The play button is swapped for the progress ring while downloading; both completion
            // and failure swap them back.
            playButton.setVisibility(View.GONE);
            donut_progress.setVisibility(View.VISIBLE);
            Uri downloadUri = Uri.parse(url);
            // The row is read now, before the asynchronous download, so later list changes don't
            // change which record is updated.
            final DataDetail detail = dataDetails.get(position);
            final Uri destinationUri;
            // Files go into a "MuseSave" folder at the root of external storage. They are named by
            // the current millisecond time, so a clock value of 1234 gives MuseSave/1234.mp4. Both
            // branches build the same path; the else branch first creates the folder.
            File folder = new File(Environment.getExternalStorageDirectory(), "MuseSave");
            if (folder.exists()) {
                destinationUri = Uri.parse(folder.getPath() + "/" + System.currentTimeMillis() + ".mp4");
            } else {
                folder.mkdirs();
                destinationUri = Uri.parse(folder.getPath() + "/" + System.currentTimeMillis() + ".mp4");
            }
            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                    .setRetryPolicy(new DefaultRetryPolicy())
                    .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                    .setDownloadListener(new DownloadStatusListener() {
                        @Override
                        public void onDownloadComplete(int id) {
                            new StyleableToast.Builder(mContext)
                                    .text("Saved Successfully!")
                                    .textColor(Color.WHITE)
                                    .icon(R.drawable.ic_checkbox_marked)
                                    .backgroundColor(mContext.getResources().getColor(R.color.green))
                                    .build()
                                    .show();
                            donut_progress.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                            // The row was taken when the download started, so rows removed
                            // meanwhile do not change which record is updated here.
                            final RealmResults<DataDetail> results = realm.where(DataDetail.class).
                                    equalTo("Id", detail.getId()).findAll();
                            // The path is written to every Realm record with this Id and to the
                            // in-memory detail within one transaction. If no record exists,
                            // detail, now carrying the path, is copied in, so the saved location
                            // is stored either way.
                            realm.beginTransaction();
                            for (DataDetail result : results) {
                                result.setSaved_video_location(destinationUri.getPath());
                            }
                            detail.setSaved_video_location(destinationUri.getPath());
                            if (results.isEmpty()) {
                                realm.copyToRealm(detail);
                            }
                            realm.commitTransaction();
                            // Follow-ups run only after the commit, so the player and caption
                            // screens receive a path that is already stored.
                            if (playAfter) {
                                Intent intent = new Intent(mContext, VideoPlayActivity.class);
                                intent.putExtra("mode", "offline");
                                intent.putExtra("uri", destinationUri.getPath());
                                mContext.startActivity(intent);
                            }
                            if (shareAfter) {
                                Intent intent = new Intent(mContext, CaptionActivity.class);
                                intent.putExtra("user_name", detail.getUsername());
                                intent.putExtra("caption", detail.getCaption());
                                intent.putExtra("destination_uri", destinationUri.getPath());
                                mContext.startActivity(intent);
                            }
                            if (repostAfter) {
                                // Reposting reads the saved path back through the list at this
                                // position, which relies on detail.setSaved_video_location above
                                // having updated that same list object.
                                repostMusicaly(position);
                            }
                            // Passing a null MIME type leaves the type for the media scanner to
                            // infer from the file.
                            scanFile(mContext, destinationUri.getPath(),
                                    null /*mimeType*/);

                            // Counts finished downloads in shared preferences under a fixed key,
                            // starting from 0. The cast to int requires the stored value to be an
                            // Integer.
                            int count = (int) SharedPreferencesUtils.getParam(mContext,
                                    "com.misalia.musesave.COUNT", 0);
                            count = count + 1;
                            SharedPreferencesUtils.setParam(mContext,
                                    "com.misalia.musesave.COUNT", count);
                        }

                        @Override
                        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                            // A failure only restores the buttons and shows a toast; Realm is left
                            // untouched, so the row keeps its previous saved state.
                            donut_progress.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                            new StyleableToast.Builder(mContext)
                                    .text("Download failed!")
                                    .textColor(Color.WHITE)
                                    .backgroundColor(mContext.getResources().getColor(R.color.red))
                                    .build()
                                    .show();
                        }

                        @Override
                        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                            donut_progress.setProgress(progress);
                            // The percentage from the download manager is shown both on the ring
                            // and as text, e.g. 42 becomes "42%".
                            donut_progress.setText(String.valueOf(progress) + "%");
                        }
                    });
            downloadManager.add(downloadRequest);
        }
    }

    /**
     * Asks the system media scanner to index one file so it appears in media listings. The client
     * receives the connection before connect is called, because the connected callback uses it.
     */
    public static void scanFile(Context context, String path,
                                String mimeType) {
        Client client = new Client(path, mimeType);
        MediaScannerConnection connection = new MediaScannerConnection(
                context, client);
        client.connection = connection;
        connection.connect();
    }

    /**
     * Bridges the scanner's callbacks: once connected it scans the given path, and once that scan
     * completes it disconnects. The connection therefore lives only for a single file.
     */
    private static final class Client implements
            MediaScannerConnection.MediaScannerConnectionClient {

        private final String path;
        private final String mimeType;

        MediaScannerConnection connection;

        public Client(String path, String mimeType) {
            this.path = path;
            this.mimeType = mimeType;
        }

        public void onMediaScannerConnected() {
            connection.scanFile(path, mimeType);
        }

        /**
         * The path and uri reported by the scanner are ignored; completion of the single requested
         * scan is enough to disconnect.
         */
        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }

    /**
     * Looks for an activity that accepts video/mp4 shares and whose package or class name contains
     * "musical" in lowercase, then targets that package with the row's saved file as the stream.
     * The row must already have a saved path.
     */
    public void repostMusicaly(int position) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        PackageManager packManager = mContext.getPackageManager();
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(intent, 0);
        boolean resolved = false;
        // The first match wins. The toast shows only when some app accepts the share but none
        // match; an empty result list does nothing.
        if (!resolvedInfoList.isEmpty()) {
            for (ResolveInfo resolveInfo : resolvedInfoList) {
                if (resolveInfo.activityInfo.packageName.toLowerCase().contains("musical") ||
                        resolveInfo.activityInfo.name.toLowerCase().contains("musical")) {
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(
                            new File(dataDetails.get(position).getSaved_video_location())));
                    intent.setPackage(resolveInfo.activityInfo.packageName);
                    resolved = true;
                    break;
                }
            }
            if (resolved) {
                // The chooser is built from an intent already restricted by setPackage, so it only
                // offers the matched app.
                mContext.startActivity(Intent.createChooser(intent, "Select"));
            } else {
                new StyleableToast.Builder(mContext)
                        .text("Could not open Musical.ly!")
                        .textColor(Color.WHITE)
                        .backgroundColor(mContext.getResources().getColor(R.color.red))
                        .build()
                        .show();
            }
        }
    }

    /**
     * With no saved path, or a path whose file is gone, asks whether to download first (then play
     * via the playAfter flag) or stream the remote URL. Only a present local file plays
     * immediately in offline mode.
     */
    private void playVideo(final int position, final ImageView playButton, final DonutProgress donut_progress) {
        final DataDetail dataDetail = dataDetails.get(position);
        if (dataDetail.getSaved_video_location() == null ||
                dataDetail.getSaved_video_location().isEmpty()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setMessage("Do you want to download video to your local storage before you play it?");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            downloadVideo(dataDetail.getVideo_url(), playButton,
                                    donut_progress, position, true, false, false);
                        }
                    });
            alertDialogBuilder.setNegativeButton(
                    "Just Play",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(mContext, VideoPlayActivity.class);
                            intent.putExtra("mode", "online");
                            intent.putExtra("uri", dataDetail.getVideo_url());
                            mContext.startActivity(intent);
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (new File(dataDetail.getSaved_video_location()).exists()) {
            Intent intent = new Intent(mContext, VideoPlayActivity.class);
            intent.putExtra("mode", "offline");
            intent.putExtra("uri", dataDetail.getSaved_video_location());
            mContext.startActivity(intent);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setMessage("Previously downloaded file could not be found. " +
                    "Do you want to download video to your SD card before you play it?");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            downloadVideo(dataDetail.getVideo_url(), playButton,
                                    donut_progress, position, true, false, false);
                        }
                    });
            alertDialogBuilder.setNegativeButton(
                    "Just Play",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(mContext, VideoPlayActivity.class);
                            intent.putExtra("mode", "online");
                            intent.putExtra("uri", dataDetail.getVideo_url());
                            mContext.startActivity(intent);
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Opens the caption screen at once when the saved file exists; otherwise downloads with
     * shareAfter set, so the same screen opens from the completion handler with the new path.
     */
    private void shareCheck(final int position, final ImageView playButton, final DonutProgress donut_progress) {
        DataDetail dataDetail = dataDetails.get(position);
        if (dataDetail.getSaved_video_location() == null ||
                dataDetail.getSaved_video_location().isEmpty()) {
            downloadVideo(dataDetails.get(position).getVideo_url(), playButton,
                    donut_progress, position, false, true, false);
        } else if (new File(dataDetail.getSaved_video_location()).exists()) {
            Intent intent = new Intent(mContext, CaptionActivity.class);
            intent.putExtra("user_name", dataDetail.getUsername());
            intent.putExtra("caption", dataDetail.getCaption());
            intent.putExtra("destination_uri", dataDetail.getSaved_video_location());
            mContext.startActivity(intent);
        } else {
            downloadVideo(dataDetails.get(position).getVideo_url(), playButton,
                    donut_progress, position, false, true, false);
        }
    }
}
