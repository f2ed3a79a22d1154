/*
 * Shows a paged list of video entries read from a server. onCreateView finds the views, builds the
 * adapter around a list it shares with this fragment, and asks for the first page. getSavedVideos
 * requests one page of JSON, keeps the entries whose VideoURL matches a web URL pattern, appends
 * them to the shared list and notifies the adapter. The registered observer then shows or hides
 * the empty card. The scroll listener asks for the next page when the last row comes into view,
 * guarded by isLoadingData and isMoreDataAvailable.
 */
package com.misalia.instagrab.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.instagrab.Adapters.MostSavedVideoListAdapter;
import com.misalia.instagrab.Endpoints;
import com.misalia.instagrab.Models.DataDetail;
import com.misalia.instagrab.R;
import com.misalia.instagrab.SettingsActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.muddzdev.styleabletoastlibrary.StyleableToast;
import com.thin.downloadmanager.ThinDownloadManager;

import io.realm.Realm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MostSavedVideoFragment extends Fragment implements View.OnClickListener {

    private Realm realm;
    private RecyclerView mRecyclerView;
    private MostSavedVideoListAdapter savedVideoListAdapter;
    private CardView empty_card;
    /**
     * setUpReviewRecylerView hands this same list object to the adapter, so appending to it and
     * calling notifyDataSetChanged is how new rows appear; it must not be swapped for a new list
     * once the adapter exists.
     */
    private ArrayList<DataDetail> dataDetailArrayList;
    private ItemTouchHelper mItemTouchHelper;
    private ImageView settings,muse_logo;

    private RecyclerView.AdapterDataObserver dataSetObserver;
    private ThinDownloadManager downloadManager;

    private String lastVideoId = "";

    private boolean isLoadingData = false, isMoreDataAvailable = false;
    /**
     * Holds the page the latest request asked for: 1 at first, raised before each later request
     * and lowered by one when a request fails, so a failed first page leaves it at 0.
     */
    private int pageNumber = 1;

    public MostSavedVideoFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved_video, container, false);
        downloadManager = new ThinDownloadManager();
        realm = Realm.getDefaultInstance();
        dataDetailArrayList = new ArrayList<>();
        mRecyclerView = view.findViewById(R.id.video_list);
        empty_card = view.findViewById(R.id.empty_card);
        settings = view.findViewById(R.id.settings);
        muse_logo = view.findViewById(R.id.insta_logo);
        settings.setOnClickListener(this);
        muse_logo.setOnClickListener(this);

        // Must run before getSavedVideos, because that request's callback calls
        // notifyDataSetChanged on the adapter built here.
        setUpReviewRecylerView();

        getSavedVideos();

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        // A failed first page leaves pageNumber at 0 and a list that cannot be scrolled, so that
        // page is asked for again here.
        if (pageNumber == 0 && !isLoadingData) {
            pageNumber++;
            getSavedVideos();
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
     * Returns the first run of word characters or hyphens that follows "v/" or "v=", or an empty
     * string when there is none; for a query "?v=ab_C-1&t=5" it gives "ab_C-1", since the match
     * stops at "&".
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

    private void getSavedVideos() {

        // pageNumber starts at 1 and the page size is fixed at 10. The scroll listener, or
        // onResume after a failed first page, advances pageNumber before each further call.
        String url = getString(R.string.notes_server_url) + "/notesLimit?pageNo="+pageNumber+"&size=10";

        // Set before the request goes out so that neither the scroll listener nor onResume starts
        // a second request until the callback clears it.
        isLoadingData = true;

        com.koushikdutta.ion.Ion.with(this)
                .load(url)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        // Cleared first so that every outcome, including the failure return below,
                        // allows a later request.
                        isLoadingData = false;
                        // A null result means the request failed. The user is told so, and
                        // pageNumber goes back so that the next scroll, or for the first page the
                        // next resume, asks for the same page again.
                        if (result == null) {
                            pageNumber--;
                            // With the decrement above, a failed page 3 leaves pageNumber at 2 and
                            // paging on, so the next scroll to the bottom raises it back to 3 and
                            // repeats that page.
                            isMoreDataAvailable = true;
                            new StyleableToast.Builder(getActivity()).text("Could not load the list").duration(Toast.LENGTH_SHORT)
                                    .textColor(Color.WHITE)
                                    .backgroundColor(getResources().getColor(R.color.red))
                                    .build()
                                    .show();
                            return;
                        }

                        // An empty page stops paging for this view, since the scroll listener then
                        // never requests again. A non-empty page allows one more request even when
                        // it held fewer than ten entries, so the end is only found by a following
                        // empty reply.
                        if (result.size() == 0) {
                            isMoreDataAvailable = false;
                        } else {
                            isMoreDataAvailable = true;
                        }

                        try {
                            // The Gson array is rendered to text and parsed again with org.json so
                            // that optString can supply a default instead of throwing for a
                            // missing key.
                            JSONArray jsonArray = new JSONArray(result.toString());

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                String videoUrl = jsonObject.optString("VideoURL");

                                // Entries failing the web URL check are skipped, so the list can
                                // grow by fewer rows than the page held.
                                if (Patterns.WEB_URL.matcher(videoUrl).matches()) {

                                    DataDetail dataDetail = new DataDetail();
                                    dataDetail.setId(jsonObject.optString("_id"));
                                    dataDetail.setCaption(jsonObject.optString("Caption"));
                                    dataDetail.setThumbnail_image_url(jsonObject.optString("thumbNailImageUrl"));
                                    dataDetail.setVideo_url(jsonObject.optString("VideoURL"));
                                    dataDetail.setUsername(jsonObject.optString("Username"));

                                    dataDetailArrayList.add(dataDetail);
                                }
                            }

                        } catch (JSONException er) {
                            // A parse error ends the loop where it happened; rows added before it
                            // stay, and the adapter is still notified below.
                            er.printStackTrace();
                        }

                        // A whole-set change reaches the observer's onChanged, which recomputes
                        // the empty card.
                        savedVideoListAdapter.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Builds an untitled, cancelable dialog from R.layout.dialog; its ok_tv view dismisses it, and
     * a back press can too.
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
     * Posts the entry's thumbnail URL, video URL, caption and username, plus the given URL, as one
     * JSON object to the notes endpoint of the server getSavedVideos reads from. The keys match
     * those getSavedVideos reads back. The reply and any error are ignored.
     */
    private void alsoUploadToFireDB(String musicallyUrl, DataDetail dataDetail) {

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

    private void launchMusically() {

        // getLaunchIntentForPackage returns null when the fixed package is not installed or has no
        // launcher activity, and the red toast is shown instead.
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.zhiliaoapp.musically");
        if (launchIntent != null) {
            startActivity(launchIntent);
            //null pointer check in case package name was not found
        } else {
            new StyleableToast.Builder(getActivity()).text("Could not open Musical.ly").duration(Toast.LENGTH_SHORT)
                    .textColor(Color.WHITE)
                    .backgroundColor(getResources().getColor(R.color.red))
                    .build()
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        // onCreateView binds only the settings icon and the logo to this listener; any other id
        // matches no case and does nothing.
        switch (v.getId()) {
            case R.id.insta_logo:
                launchMusically();
                break;
            case R.id.settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }
    }

    /**
     * Keeps only the protocol, "://" and host, so any port, path or query is dropped. A string
     * that java.net.URL rejects yields an empty string.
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

        // The adapter gets the same list, Realm and download manager this fragment releases in
        // onDestroyView.
        savedVideoListAdapter = new MostSavedVideoListAdapter(dataDetailArrayList, getActivity(), downloadManager, realm);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(savedVideoListAdapter);

        // Only full changes and removals are observed, so the empty card is recomputed after
        // notifyDataSetChanged or an adapter-reported removal, but not after range inserts.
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

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //check for scroll down
                if (dy > 0) {
                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisiblesItems = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    // With 10 items, 4 rows attached and the first visible at position 6, the sum
                    // is 4 + 6 = 10 ≥ 10, so the bottom is reached and the next page may be
                    // requested.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {

                        // isLoadingData blocks a second request while one is in flight.
                        // isMoreDataAvailable stays false until a page comes back non-empty or
                        // fails, so no paging starts before the first reply.
                        if (!isLoadingData) {
                            if (isMoreDataAvailable) {
                                pageNumber++;
                                getSavedVideos();
                            }
                        }

                    }
                }
            }
        });

    }

    /**
     * Reads the adapter's count rather than the list, so the card follows whatever the adapter
     * reports.
     */
    private void checkIfEmpty() {
        if (savedVideoListAdapter.getItemCount() == 0) {
            empty_card.setVisibility(View.VISIBLE);
        } else {
            empty_card.setVisibility(View.GONE);
        }
    }

    /**
     * Collects every http, https, ftp or file link in the text in order of appearance. It returns
     * the first one whose protocol and host, as given by getBaseUrl, equal Endpoints.base_url
     * exactly, or an empty string when none does. The last character class excludes ".", ",", ";",
     * "!", ":" and "?", so a link that ends a sentence stops before that mark.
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
