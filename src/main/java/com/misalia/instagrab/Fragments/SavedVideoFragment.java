/*
 * Keeps the list of posts stored on the device with Realm and adds new ones from a post page link.
 * getSavedInstas appends all stored DataDetail rows, newest date first, to the list shared with
 * the adapter. checkForNewSavedData reloads that list on resume, or on a MessageSavedRecheck
 * event, whenever the stored count differs from the list size. A MessageEvent carrying a URL makes
 * getVideoContent fetch that page with Ion, cut the JSON assigned to window._sharedData out of a
 * script tag with Jsoup, and store one row per item of the post. Events arrive only between
 * onStart and onStop; the Realm and download manager live as long as the view.
 */
package com.misalia.instagrab.Fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.instagrab.Adapters.SavedVideoListAdapter;
import com.misalia.instagrab.Endpoints;
import com.misalia.instagrab.Helper.SimpleItemTouchHelperCallback;
import com.misalia.instagrab.Models.DataDetail;
import com.misalia.instagrab.Models.MessageEvent;
import com.misalia.instagrab.Models.MessageSavedRecheck;
import com.misalia.instagrab.R;
import com.misalia.instagrab.SettingsActivity;
import com.misalia.view.LayoutViewPager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.muddzdev.styleabletoastlibrary.StyleableToast;
import com.thin.downloadmanager.ThinDownloadManager;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SavedVideoFragment extends Fragment implements View.OnClickListener {
    private Realm realm;
    private RecyclerView mRecyclerView;
    private SavedVideoListAdapter savedVideoListAdapter;
    private CardView empty_card;
    /**
     * Shared with the adapter. getSavedInstas fills it with the Realm query results themselves,
     * while getVideoContent inserts the objects it built and passed to copyToRealm.
     */
    private ArrayList<DataDetail> dataDetailArrayList;
    private ItemTouchHelper mItemTouchHelper;
    private ImageView settings,muse_logo;

    private RecyclerView.AdapterDataObserver dataSetObserver;
    private ThinDownloadManager downloadManager;

    private String lastVideoId = "";
    private LayoutViewPager layoutViewPager;
    /**
     * Set in onActivityCreated and used only inside the request callback of getVideoContent to log
     * events.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public SavedVideoFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved_video, container, false);
        downloadManager = new ThinDownloadManager();
        // Opened per view and closed in onDestroyView; every query and write in this fragment goes
        // through this instance.
        realm = Realm.getDefaultInstance();
        dataDetailArrayList = new ArrayList<>();
        mRecyclerView = view.findViewById(R.id.video_list);
        empty_card = view.findViewById(R.id.empty_card);
        settings = view.findViewById(R.id.settings);
        muse_logo = view.findViewById(R.id.insta_logo);
        settings.setOnClickListener(this);
        muse_logo.setOnClickListener(this);

        layoutViewPager=view.findViewById(R.id.viewPager);
        layoutViewPager.setLayouts(Arrays.asList(R.layout.method_1,R.layout.method_2));
        setUpReviewRecylerView();
        getSavedInstas();
        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Obtained after onCreateView. getVideoContent runs only in response to an event delivered
        // after onStart, so the field is set before its callback reads it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events posted while the fragment is stopped do
        // not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rereads storage each time the fragment comes back to the front, so rows added or removed
        // elsewhere in the meantime are picked up.
        checkForNewSavedData();
    }

    /**
     * Compares only counts. With 5 stored rows and 5 listed, nothing is reloaded; with 6 stored
     * and 5 listed, the list is cleared and all 6 are read again.
     */
    private void checkForNewSavedData() {
        RealmResults<DataDetail> dataDetails = realm.where(DataDetail.class).findAll();

        //It will update whenever a data is added or removed in DB
        if (dataDetails.size() != dataDetailArrayList.size()) {
            // getSavedInstas appends with addAll, so without this clear every reload would list
            // each row twice.
            dataDetailArrayList.clear();
            getSavedInstas();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView opens these for each view it makes, so each is released with its view.
        // Each Realm from getDefaultInstance must be closed once. The adapter holds the same
        // instance and must not use it after this.
        downloadManager.release();
        realm.close();
        savedVideoListAdapter.unregisterAdapterDataObserver(dataSetObserver);
    }


    /**
     * ThreadMode.MAIN delivers on the main thread whatever thread posted the event, which the
     * progress dialog and adapter calls in getVideoContent require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {

        getVideoContent(messageEvent.getUrl());
    }

    /**
     * No threadMode is given, so the EventBus default POSTING runs this on the thread that posted
     * the event, including the Realm query in checkForNewSavedData.
     */
    @Subscribe
    public void onMessageRecheck(MessageSavedRecheck messageSavedRecheck) {

        checkForNewSavedData();
    }

    /**
     * Gives the run of word characters or hyphens right after the first "v/" or "v=" in the text,
     * or an empty string; "…/v/x9-Q?y" yields "x9-Q".
     */
    private String getVideoId(String youtubeUrl) {
        String video_id = "";
        Pattern pattern = Pattern.compile("(?<=v\\/|v=)([\\w-]+)");
        Matcher matcher = pattern.matcher(youtubeUrl);
        if (matcher.find()) {
            video_id = matcher.group();
        }

        return video_id;
    }

    /**
     * Sorts all stored rows by their "date" field, newest first, and appends them to the shared
     * list. Callers reloading must clear the list first. The closing notify reaches the observer,
     * which updates the empty card.
     */
    private void getSavedInstas() {
        RealmResults<DataDetail> dataDetails = realm.where(DataDetail.class).findAll();

        dataDetails = dataDetails.sort("date", Sort.DESCENDING);

        DataDetail[] popArray = new DataDetail[dataDetails.size()];
        dataDetails.toArray(popArray);

        dataDetailArrayList.addAll(Arrays.asList(popArray));
        savedVideoListAdapter.notifyDataSetChanged();
    }

    private void getVideoContent(String instagramUrl) {

        // Shown before the request and dismissed first in the callback, so it closes on success
        // and failure alike.
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading_msg));
        progressDialog.show();

        com.koushikdutta.ion.Ion.with(this)
                .load(instagramUrl)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressDialog.dismiss();

                        // A null result means the request failed, and the user is told so.
                        if (result == null) {
                            new StyleableToast.Builder(getActivity()).text("Could not read the post").duration(Toast.LENGTH_SHORT)
                                    .textColor(Color.WHITE)
                                    .backgroundColor(getResources().getColor(R.color.red))
                                    .build()
                                    .show();
                            return;
                        }

                        Document doc = Jsoup.parse(result);
                        Element body = doc.body();

                        Elements scripts = body.getElementsByTag("script");

                        String jsCodeString = "";

                        // Uses the first script whose text begins exactly with window._sharedData.
                        // If none does, jsCodeString stays empty and the brace check below shows
                        // the no-video dialog. The log line runs once for each script passed over.
                        for (Element element : scripts) {
                            if (element.data().startsWith("window._sharedData")) {
                                jsCodeString = element.data();
                                break;
                            } else {
                                Log.d("Robin", "No match found!");
                            }
                        }

                        int first_pos = jsCodeString.indexOf("{");
                        int last_pos = jsCodeString.lastIndexOf("}");
                        // No embedded JSON found on the page
                        if (first_pos < 0 || last_pos < first_pos) {
                            showNoVideoDialog();
                            return;
                        }
                        // Takes everything from the first "{" to the last "}", dropping the
                        // assignment in front and any trailing ";"; "window._sharedData = {…};"
                        // gives "{…}".
                        String json = jsCodeString.substring(first_pos, last_pos + 1);

                        try {
                            JSONObject jsonObject = new JSONObject(json);

                            // Each step uses a get method, so a missing key or an empty PostPage
                            // array throws JSONException and goes to the catch below, which shows
                            // the no-video dialog.
                            JSONObject mediaObject = jsonObject.getJSONObject("entry_data").getJSONArray("PostPage").getJSONObject(0).getJSONObject("graphql").getJSONObject("shortcode_media");

                            JSONObject ownerObject = mediaObject.getJSONObject("owner");

                            JSONArray captionArray = mediaObject.getJSONObject("edge_media_to_caption").getJSONArray("edges");

                            // The caption is optional: with no edges, captionNodeObject stays null
                            // and no caption is set on any row.
                            JSONObject captionNodeObject = null;
                            if (captionArray.length() > 0) {
                                captionNodeObject = captionArray.getJSONObject(0).getJSONObject("node");
                            }

                            // optJSONObject returns null when the post has no children object;
                            // then the else branch stores a single row, and otherwise one row is
                            // stored per child.
                            JSONObject childrenObject = mediaObject.optJSONObject("edge_sidecar_to_children");

                            if (childrenObject != null) {
                                JSONArray edgesArray = childrenObject.getJSONArray("edges");

                                for (int i = 0; i < edgesArray.length(); i++) {

                                    JSONObject edgeObject = edgesArray.getJSONObject(i);

                                    JSONObject nodeObject = edgeObject.getJSONObject("node");

                                    DataDetail dataDetail = new DataDetail();
                                    dataDetail.setVideo(nodeObject.optBoolean("is_video"));
                                    dataDetail.setThumbnail_image_url(nodeObject.optString("display_url"));
                                    dataDetail.setUsername(ownerObject.optString("username"));
                                    dataDetail.setUser_profile_picture(ownerObject.optString("profile_pic_url"));
                                    // The video URL is read and "video_fetched" logged only when
                                    // is_video is true; the display_url thumbnail is stored either
                                    // way.
                                    if (dataDetail.isVideo()) {
                                        dataDetail.setVideo_url(nodeObject.optString("video_url"));
                                        mFirebaseAnalytics.logEvent("video_fetched",null);
                                    }

                                    // A fresh random id per row means saving the same link twice
                                    // gives separate rows.
                                    dataDetail.setId(UUID.randomUUID().toString());
                                    dataDetail.setInstagramUrl(instagramUrl);
                                    if (captionNodeObject != null) {
                                        dataDetail.setCaption(captionNodeObject.optString("text"));
                                    }

                                    // Each child is committed in its own transaction. If the third
                                    // of three children has no node, two rows are already stored
                                    // and listed when the catch shows the dialog.
                                    realm.beginTransaction();
                                    realm.copyToRealm(dataDetail);
                                    realm.commitTransaction();

                                    // Inserting at index 0 puts new rows on top, like the
                                    // descending date order of getSavedInstas. Children 0, 1, 2
                                    // therefore end up listed as 2, 1, 0.
                                    dataDetailArrayList.add(0, dataDetail);
                                    mFirebaseAnalytics.logEvent("post_fetched",null);

                                }
                            } else {
                                DataDetail dataDetail = new DataDetail();
                                dataDetail.setVideo(mediaObject.optBoolean("is_video"));
                                dataDetail.setThumbnail_image_url(mediaObject.optString("display_url"));
                                dataDetail.setUsername(ownerObject.optString("username"));
                                dataDetail.setUser_profile_picture(ownerObject.optString("profile_pic_url"));
                                if (dataDetail.isVideo()) {
                                    dataDetail.setVideo_url(mediaObject.optString("video_url"));
                                    mFirebaseAnalytics.logEvent("video_fetched",null);
                                }

                                dataDetail.setId(UUID.randomUUID().toString());
                                dataDetail.setInstagramUrl(instagramUrl);
                                if (captionNodeObject != null) {
                                    dataDetail.setCaption(captionNodeObject.optString("text"));
                                }

                                realm.beginTransaction();
                                realm.copyToRealm(dataDetail);
                                realm.commitTransaction();

                                dataDetailArrayList.add(0, dataDetail);
                                mFirebaseAnalytics.logEvent("post_fetched",null);
                            }
                        } catch (JSONException er) {
                            // Any JSON failure shows the dialog, sends the exception to
                            // Crashlytics and logs "private_post".
                            showNoVideoDialog();
                            FirebaseCrashlytics.getInstance().recordException(er);
                            mFirebaseAnalytics.logEvent("private_post",null);
                        }

                        // Reached after success or a JSON failure, but not after the null-result
                        // or no-JSON returns above.
                        savedVideoListAdapter.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Shows an untitled dialog from R.layout.dialog that the ok_tv view, or a back press,
     * dismisses.
     */
    private void showNoVideoDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog);

        TextView ok_tv = dialog.findViewById(R.id.ok_tv);

        ok_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sends the row's thumbnail URL, video URL, caption and username, with the given URL, as one
     * JSON object to the notes endpoint; the reply and any error are ignored.
     */
    private void alsoUploadToFireDB(String musicallyUrl, @NonNull DataDetail dataDetail) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("musicallyUrl", musicallyUrl);
        jsonObject.addProperty("thumbNailImageUrl", dataDetail.getThumbnail_image_url());
        jsonObject.addProperty("VideoURL", dataDetail.getVideo_url());
        jsonObject.addProperty("Caption", dataDetail.getCaption());
        jsonObject.addProperty("Username", dataDetail.getUsername());

        com.koushikdutta.ion.Ion.with(this)
                .load(getString(R.string.notes_server_url) + "/notes")
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                    }
                });
    }

    private void launchInstagram() {

        // A null launch intent means the fixed package is not installed or has no launcher
        // activity; the red toast covers that case.
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (launchIntent != null) {
            startActivity(launchIntent);
            //null pointer check in case package name was not found
        } else {
            new StyleableToast.Builder(getActivity()).text("Could not open Instagram").duration(Toast.LENGTH_SHORT)
                    .textColor(Color.WHITE)
                    .backgroundColor(getResources().getColor(R.color.red))
                    .build()
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the logo and the settings icon are bound to this listener in onCreateView; any
        // other id does nothing.
        switch (v.getId()) {
            case R.id.insta_logo:
                launchInstagram();
                break;
            case R.id.settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }
    }

    /**
     * Reduces a URL string to protocol, "://" and host, dropping any port, path and query; a
     * string java.net.URL cannot parse yields an empty string.
     */
    private String getBaseUrl(String urlString) {
        String baseUrl = "";
        try {
            URL url = new URL(urlString);

            baseUrl = url.getProtocol() + "://" + url.getHost();
        } catch (MalformedURLException ex) {
        }
        return baseUrl;
    }

    private void setUpReviewRecylerView() {

        savedVideoListAdapter = new SavedVideoListAdapter(dataDetailArrayList, getActivity(), downloadManager, realm);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(savedVideoListAdapter);

        // Row touch gestures go to SimpleItemTouchHelperCallback, which is built around this
        // adapter.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(savedVideoListAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Removals the adapter reports reach onItemRangeRemoved, so the empty card appears as soon
        // as the last row goes, as well as after a full notifyDataSetChanged.
        dataSetObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkIfEmpty();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                checkIfEmpty();
            }
        };

        savedVideoListAdapter.registerAdapterDataObserver(dataSetObserver);

    }

    /**
     * Decides from the adapter's count, so the card follows whatever the adapter reports.
     */
    private void checkIfEmpty() {
        if (savedVideoListAdapter.getItemCount() == 0) {
            empty_card.setVisibility(View.VISIBLE);
        } else {
            empty_card.setVisibility(View.GONE);
        }
    }

    /**
     * Finds every http, https, ftp or file link in the text, in order. It returns the first whose
     * protocol and host from getBaseUrl equal Endpoints.base_url exactly, or an empty string when
     * none does. The final character class stops a link before a trailing ".", ",", ";", "!", ":"
     * or "?".
     */
    private String getUrlFromString(String data) {

        final List<String> strings = new ArrayList<String>();
        final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL;
        String regex = "\\b((?:https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])";
        Matcher matcher = Pattern.compile(regex, FLAGS).matcher(data);
        while (matcher.find()) {
            strings.add(data.substring(matcher.start(0), matcher.end(0)));
        }

        for (String link : strings) {

            String url = getBaseUrl(link);
            if (url.equals(Endpoints.base_url)) {
                return link;
            }
        }

        return "";
    }
}
