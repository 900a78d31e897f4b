/*
 * Loads game lists from a remote XML service and shows them in a sectioned RecyclerView. The home,
 * search, category and favorites views each clear the list, build a UrlContainer and pass it to
 * executeLoadGamesTask. That method keeps the container for retries and starts a LoadGamesTask.
 * The task downloads by GET, or by POST when post parameters are present, and parses categories,
 * games or an empty-result marker into rows off the UI thread. On the UI thread it then adds the
 * rows to the adapter, marks favorites, and hands the category list to the hosting MainActivity.
 */
package de.dratetia.spielende.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.tonicartos.superslim.LayoutManager;

import de.dratetia.spielende.FavoritesStorage;
import de.dratetia.spielende.R;
import de.dratetia.spielende.activities.GameWebViewActivity;
import de.dratetia.spielende.activities.MainActivity;
import de.dratetia.spielende.adapters.GameListAdapter;
import de.dratetia.spielende.listeners.GameTouchListener;
import de.dratetia.spielende.models.AdapterBaseRow;
import de.dratetia.spielende.models.AdapterCategory;
import de.dratetia.spielende.models.AdapterRowEmptyFavourites;
import de.dratetia.spielende.models.AdapterRowEmptySearchResult;
import de.dratetia.spielende.models.AdapterRowGame;
import de.dratetia.spielende.models.AdapterRowHeader;
import de.dratetia.spielende.models.GameVO;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows the list of games
 *
 */
public class GameListFragment extends Fragment implements AlertDialogFragment.OnRetryRequestListener {

    /**
     * Every request URL is this prefix plus a language segment from getBaseUrl, so only "de/" or
     * "en/" ever follows it.
     */
    final String BASE_URL = "https://api.gameportal.example/v2/app/";

    /**
     * Replaced by a new list each time a response contains a categories element. The favorites
     * entry comes first and the imprint entry last. A response without categories leaves the
     * previous list in place.
     */
    private ArrayList<AdapterCategory>  mCategories = new ArrayList<>();
    private GameListAdapter             mAdapter;
    /**
     * The request most recently passed to executeLoadGamesTask. onRetryRequest sends it again
     * after an error or missing connection.
     */
    private UrlContainer                mUrlContainer;
    private LoadGamesTask               mLoadTask;

    /**
     * Because setRetainInstance keeps this fragment and its task across a configuration change, a
     * running load has to recreate its progress dialog against the newly attached activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // a load that runs on through a rotation shows its progress on the new activity
        if (mLoadTask != null && mLoadTask.getStatus() == AsyncTask.Status.RUNNING)
            mLoadTask.onPreExecute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // the progress dialog goes with the activity that it belongs to
        if (mLoadTask != null)
            mLoadTask.mDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mAdapter, mCategories and any running LoadGamesTask across
        // rotation, so onCreate, and with it the initial showHome load, runs only once.
        setRetainInstance(true);

        List<AdapterBaseRow> adapterBaseRows = new ArrayList<>();
        mAdapter = new GameListAdapter(adapterBaseRows);

        showHome();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gamelist_fragment, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.game_list);
        recyclerView.setLayoutManager(new LayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        //handle the items touch events
        mAdapter.setGameTouchListener(new GameTouchListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position indexes the adapter's current row list, so header and placeholder
                // rows can also be clicked here. Only game rows open the web view.
                AdapterBaseRow valueObject = mAdapter.adapterBaseRows.get(position);

                if (valueObject instanceof AdapterRowGame) {
                    AdapterRowGame adapterRowGame = (AdapterRowGame) valueObject;

                    int id = adapterRowGame.getGame().getId();
                    String name = adapterRowGame.getGame().getName();
                    String url = adapterRowGame.getGame().getUrl();

                    showGame(id, name, url);
                }
            }

            @Override
            public void onIconClick(View v, int position) {
                AdapterBaseRow valueObject = mAdapter.adapterBaseRows.get(position);

                if (valueObject instanceof AdapterRowGame) {
                    AdapterRowGame adapterRowGame = (AdapterRowGame) valueObject;

                    int id = adapterRowGame.getGame().getId();
                    // After toggling the id in storage, every row is re-flagged rather than just
                    // this one, because the same game can appear in several category sections.
                    FavoritesStorage.getInstance().toggle(id);

                    refreshAdapter();
                }
            }
        });

        return view;
    }

    /**
     * Shows the home games
     */
    public void showHome() {
        clearList();

        // For a German default locale this requests BASE_URL + "de/start/androidapp.xml". All
        // other languages use "en/".
        String url = getBaseUrl() + "start/androidapp.xml";
        UrlContainer urlContainer = new UrlContainer(url);

        executeLoadGamesTask(urlContainer);
    }

    /**
     * Starts the search
     *
     * @param term the search term
     */
    public void startSearch(String term) {
        clearList();

        try {
            // The term is form-encoded so that spaces and symbols survive the POST body. Only
            // UTF-8 is requested, so the catch below is not expected in practice, and if it does
            // fire no request is made and no alert is shown.
            final String postParams = "searchterm=" + URLEncoder.encode(term, "UTF-8");

            final String url = (getBaseUrl() + "search.xml");
            UrlContainer urlContainer = new UrlContainer(url, postParams);

            executeLoadGamesTask(urlContainer);

        } catch (UnsupportedEncodingException e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Shows all games of a specific category
     *
     * @param categoryId the category ID
     */
    public void showCategory(int categoryId) {
        clearList();

        // For example, category 12 requests BASE_URL + "en/category/12.xml" on a non-German
        // device.
        String url = getBaseUrl() + "category/" + String.valueOf(categoryId)+ ".xml";
        UrlContainer urlContainer = new UrlContainer(url);

        executeLoadGamesTask(urlContainer);
    }

    /**
     * Shows all favorites
     */
    public void showFavorites() {
        clearList();

        FavoritesStorage fs = FavoritesStorage.getInstance();
        ArrayList<Integer> favorites = fs.all();

        // With no stored favorites no request is made at all. A single placeholder row is shown
        // instead.
        if(favorites.size() > 0) {
            String postParams = "";

            for (Integer favId : favorites) {
                postParams += "games[]=" + favId +"&";
            }
            // Drops the trailing "&". For favorites [3, 7] the loop builds "games[]=3&games[]=7&",
            // and this leaves "games[]=3&games[]=7".
            postParams = postParams.substring(0, postParams.length() -1);

            final String url = (getBaseUrl() + "games.xml");
            UrlContainer urlContainer = new UrlContainer(url, postParams);

            executeLoadGamesTask(urlContainer);
        }
        else {
            mAdapter.adapterBaseRows.add(new AdapterRowEmptyFavourites(0));
            mAdapter.notifyDataSetChanged();
        }
    }

    private String getBaseUrl() {
        String languageCode = getCurrentLanguage();
        return BASE_URL + languageCode + "/";
    }

    /**
     * Returns "de" only when the default locale's language matches German. Every other language
     * falls back to "en".
     */
    private String getCurrentLanguage() {
        String languageCode = "en";

        Locale defaultLocale = Locale.getDefault();
        String defaultLanguage = defaultLocale.getLanguage();
        String compareLanguage = new Locale("de").getLanguage();
        if (defaultLanguage.equals(compareLanguage)) {
            languageCode = "de";
        }

        return languageCode;
    }

    /**
     * Starts the task that loads and parses the xml file
     *
     * @param urlContainer the xml file url and post params
     */
    private void executeLoadGamesTask(UrlContainer urlContainer) {
        // The container is stored before the connectivity check, so a retry from the no-connection
        // alert repeats this exact request.
        mUrlContainer = urlContainer;
        if(checkInternetConnection()) {

            mLoadTask = new LoadGamesTask();
            mLoadTask.execute(mUrlContainer);

        } else
            showInternetConnectionAlert();
    }

    public ArrayList<AdapterCategory> getCategoriesData() {
        return mCategories;
    }

    /**
     * Assigns a fresh list instead of clearing the old one. A task that is still running keeps its
     * reference to the old list and adds its rows there, not to the list now shown.
     */
    private void clearList() {
        mAdapter.adapterBaseRows = new ArrayList<>();
        mAdapter.notifyDataSetChanged();
    }

    private void showGame(int id, String name, String url) {
        Bundle data = new Bundle();

        data.putInt("id", id);
        data.putString("name", name);
        data.putString("url", url);

        Intent intent = new Intent(getActivity(), GameWebViewActivity.class);
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * Sets the favored flag on every game row from FavoritesStorage and redraws. This runs after
     * each load and after each icon click, so the stars always follow the storage.
     */
    private void refreshAdapter() {
        FavoritesStorage favs = FavoritesStorage.getInstance();

        for (AdapterBaseRow valueObject : mAdapter.adapterBaseRows) {
            if (valueObject instanceof AdapterRowGame) {
                AdapterRowGame adapterRowGame = (AdapterRowGame) valueObject;

                if (favs.contains(adapterRowGame.getGame().getId()))
                    adapterRowGame.setFavored(true);
                else
                    adapterRowGame.setFavored(false);
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    private void refreshCategories(ArrayList<AdapterCategory> titles) {
        // Requires the hosting activity to be a MainActivity; any other host fails this cast.
        MainActivity act = (MainActivity) getActivity();
        act.updateCategories(titles);
    }

    private void showInternetConnectionAlert() {
        showAlertDialog(R.string.internet_connection_title, R.string.internet_connection_message);
    }

    private void showLoadingErrorAlert() {
        showAlertDialog(R.string.loading_error_title, R.string.loading_error_message);
    }

    /**
     * Any dialog already shown under the "dialog" tag is removed first, so at most one alert is
     * visible. Setting this fragment as the target is how the dialog reaches onRetryRequest.
     * Making it non-cancelable means the user must answer it.
     */
    private void showAlertDialog(final int title, final int message) {

        FragmentTransaction ft  = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(title, message);
        newFragment.setTargetFragment(this, 0);
        newFragment.setCancelable(false);
        newFragment.show(ft, "dialog");
    }

    /**
     * Checks the internet connection
     *
     * @return <code>true</code> if the device is connected; <code>false</code> otherwise
     */
    private boolean checkInternetConnection() {
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Treats the presence of any active network info as being online. Whether that network is
        // actually connected is not checked.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    @Override
    public void onRetryRequest() {
        executeLoadGamesTask(mUrlContainer);
    }

    // AsyncTask to download and parse the xml file
    private class LoadGamesTask extends AsyncTask<UrlContainer, Void, Void> {

        /**
         * Created in onPreExecute, which onAttach also calls again after rotation. It is dismissed
         * in onPostExecute or when the fragment detaches.
         */
        private ProgressDialog mDialog;
        /**
         * Holds any failure from the background thread so that onPostExecute can report it on the
         * UI thread.
         */
        private Exception mException;

        /**
         * Milliseconds: 15 seconds to connect and 10 seconds between reads before the connection
         * throws.
         */
        private final int CONNECT_TIMEOUT = 15000;
        private final int READ_TIMEOUT = 10000;
        /**
         * Set only when the response root is "result". onPostExecute then adds the empty-search
         * placeholder row.
         */
        private boolean mEmptySearchResult = false;
        // the rows are parsed apart from the adapter and reach it on the UI thread,
        // in the list that was shown when the load started
        private final List<AdapterBaseRow> mRows = new ArrayList<>();
        private final List<AdapterBaseRow> mList = mAdapter.adapterBaseRows;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage(getResources().getString(R.string.loading));
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(UrlContainer... params) {

            try {

                UrlContainer urlContainer = params[0];
                final String url = urlContainer.getUrl();
                final String postParams = urlContainer.getPostParams();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // do not expand entity references from the downloaded document
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                InputStream stream;
                // UrlContainer sets the post parameters to "" when none are given, so an empty
                // string selects GET and anything else selects POST.
                if (postParams.equals("")) {
                    stream = downloadGetUrl(url);
                } else {
                    stream = downloadPostUrl(url, postParams);
                }

                Document doc = db.parse(stream);
                parseXML(doc);

            } catch (Exception e) {
                mException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(mDialog.isShowing())
                mDialog.dismiss();

            // On error no rows are added and the categories are not refreshed. The alert offers a
            // retry through onRetryRequest.
            if(mException != null) {

                if (Fabric.isInitialized()) {
                    Crashlytics.logException(mException);
                }

                showLoadingErrorAlert();
            } else {
                // Rows reach the captured list only here on the UI thread, so the adapter is never
                // changed from the background thread.
                mList.addAll(mRows);

                if(mEmptySearchResult) {
                    // in case of empty search
                    mList.add(new AdapterRowEmptySearchResult(0));
                    mAdapter.notifyDataSetChanged();
                }

                refreshAdapter();
                refreshCategories(mCategories);
            }
        }

        private void parseXML(Document doc) {

            Element data = doc.getDocumentElement();

            // The root element chooses the branch. A root with any other name adds nothing and
            // raises no error, so the result is an empty list.
            switch (data.getNodeName()) {
                case "dataset": parseDataSet(data); break;
                case "result": parseResult(); break;
            }
        }

        private void parseDataSet(Element data) {

            NodeList list = data.getChildNodes();
            int count = list.getLength();
            for (int i = 0; i < count; i++) {
                Node node = list.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    switch (node.getNodeName()) {
                        case "categories": parseCategoriesXML(element); break;
                        // Games directly under the dataset belong to no category. They get section
                        // position 0 and no header row.
                        case "games": parseGamesXML(element, 0); break;
                    }
                }
            }
        }

        /**
         * The content of the result element is ignored; its presence alone marks an empty search.
         */
        private void parseResult() {
            mEmptySearchResult = true;
        }

        private void parseCategoriesXML(Element data) {

            NodeList categoriesList = data.getElementsByTagName("category");
            int categoriesCount = categoriesList.getLength();
            // initialize with default position
            // and reset it later in for loop
            int firstSectionPosition = 0;

            // first item is always favourites
            mCategories = new ArrayList<>();
            mCategories.add(new AdapterCategory(AdapterCategory.TYPE_FAVOURITE, getResources().getString(R.string.favorites)));

            // go through category list
            for (int i = 0; i < categoriesCount; i++) {

                Node category = categoriesList.item(i);
                NamedNodeMap attributes = category.getAttributes();

                int categoryId = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());
                String categoryName = attributes.getNamedItem("name").getNodeValue();

                // add a header element which starts a new section with title
                mRows.add(new AdapterRowHeader(categoryName, firstSectionPosition));
                // add a category item
                mCategories.add(new AdapterCategory(AdapterCategory.TYPE_CATEGORY, categoryName, categoryId));

                Element element = (Element) category;
                int positions = parseGamesList(element, firstSectionPosition);

                // store first position of following section
                // a section has n games plus the header item
                firstSectionPosition += (positions + 1);
            }

            // add imprint as last category
            mCategories.add(new AdapterCategory(AdapterCategory.TYPE_IMPRINT, getResources().getString(R.string.imprint_title)));
        }

        /**
         * Looks only at direct child elements named "games" and sums the games parsed from each.
         * The caller uses this count to compute where the next section starts.
         */
        private int parseGamesList(Element data, int firstSectionPosition) {

            int gamesCount = 0;

            NodeList list = data.getChildNodes();
            int count = list.getLength();
            for (int i = 0; i < count; i++) {
                Node node = list.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    switch (node.getNodeName()) {
                        case "games": {
                            int positions = parseGamesXML(element, firstSectionPosition);
                            gamesCount += positions;
                            break;
                        }
                    }
                }
            }

            return gamesCount;
        }

        private int parseGamesXML(Element data, int firstSectionPosition) {

            // Unlike the direct-child scan in parseGamesList, this finds every "game" element at
            // any depth below the given element.
            NodeList gamesList = data.getElementsByTagName("game");
            int gamesCount = gamesList.getLength();

            for (int i = 0; i < gamesCount; i++) {

                Node gameData = gamesList.item(i);
                NamedNodeMap attributes = gameData.getAttributes();

                int gameId = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());
                String gameName = attributes.getNamedItem("name").getNodeValue();
                String gameUrl = attributes.getNamedItem("url").getNodeValue();

                String gameImage = attributes.getNamedItem("image").getNodeValue();
                // Removes every whitespace character, including inner spaces and line breaks, so
                // that an image URL wrapped inside the attribute is joined into one string.
                gameImage = gameImage.replaceAll("\\s+","");

                // Rows are created without a favored flag. refreshAdapter in onPostExecute sets it
                // from storage.
                mRows.add(new AdapterRowGame(new GameVO(gameId, gameName, gameImage, gameUrl), firstSectionPosition));
            }

            return gamesCount;
        }

        /**
         * Download and load the xml file
         *
         * @param urlString the url as string
         * @return the data in an input stream
         * @throws IOException
         */
        private InputStream downloadGetUrl(String urlString) throws IOException {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            // The caller parses this stream directly. A non-success HTTP status makes
            // getInputStream throw, and doInBackground turns that into a loading error.
            return conn.getInputStream();
        }

        private InputStream downloadPostUrl(String urlString, String postParams) throws IOException {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Opening the output stream already connects, so the body is written and sent before
            // the connect() call below, which then has no further effect.
            OutputStream output = new BufferedOutputStream(conn.getOutputStream());
            output.write(postParams.getBytes());
            output.close();

            conn.connect();

            return conn.getInputStream();
        }
    }

    /**
     * Pairs a request URL with its form-encoded POST body, or with "" for a plain GET. It is kept
     * in mMUrlContainer-style storage by the fragment so that the same request can be retried.
     */
    private class UrlContainer {

        private String mUrl;
        private String mPostParams;

        UrlContainer(String url, String postParams) {
            this.mUrl = url;
            this.mPostParams = postParams;
        }

        /**
         * The empty string is what doInBackground checks to choose GET, so it must stay "" and
         * never become null.
         */
        UrlContainer(String url) {
            this.mUrl = url;
            this.mPostParams = "";
        }

        String getUrl() {
            return mUrl;
        }

        String getPostParams() {
            return mPostParams;
        }
    }
}
