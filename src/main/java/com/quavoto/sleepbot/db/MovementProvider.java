package com.quavoto.sleepbot.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides access to the sleep history database for searches, single entries and search suggestions.
 */
public class MovementProvider extends ContentProvider {
    /**
     * The matcher and CONTENT_URI are built from this value during class initialization, so
     * changing it afterwards has no effect on them.
     */
    public static String AUTHORITY = "com.quavoto.sleepbot.db.MovementProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sleephistory");

    // MIME type constants
    public static final String WORDS_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.lslk.sleepbot.tracking";
    public static final String DEFINITION_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.lslk.sleepbot.tracking";

    // UriMatcher stuff
    private static final int SEARCH_WORDS = 0;
    private static final int GET_WORD = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    /**
     * Codes are matched in both query() and getType(); a URI matched here must be handled in both
     * or it throws.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    private MovementHistoryDatabase sleepHistoryDatabase;

    @Override
    public boolean onCreate() {
        sleepHistoryDatabase = new MovementHistoryDatabase(getContext());
        return true;
    }

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // to get sleep history entries...
        matcher.addURI(AUTHORITY, "sleephistory", SEARCH_WORDS);
        // "#" matches only a numeric segment, so GET_WORD row ids are always digits.
        matcher.addURI(AUTHORITY, "sleephistory/#", GET_WORD);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Both the bare suggest path and one with a trailing query segment dispatch to
        // suggestions; the query itself is read from selectionArgs, not the path.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        // to refresh shortcutted suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }

    /**
     * Handles all the sleep history searches and suggestion queries from the Search Manager. When requesting a specific entry, the uri alone is
     * required. When searching the sleep history for matches, the selectionArgs argument must carry the search query as the first
     * element. All other arguments are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Use the UriMatcher to see what kind of query we have and dispatch accordingly
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // A missing query becomes the empty string rather than failing on
                // selectionArgs[0].
                if (selectionArgs == null) {
                    selectionArgs = new String[] { "" };
                }
                // An empty selectionArgs array, as opposed to null, still throws here.
                return getSuggestions(selectionArgs[0]);
            case SEARCH_WORDS:
                if (selectionArgs == null) {
                    selectionArgs = new String[] { "" };
                }
                return search(selectionArgs[0]);
            case GET_WORD:
                return getSleep(uri);
            case REFRESH_SHORTCUT:
                return refreshShortcut(uri);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * Returns a Cursor for the sleep entry whose row id is the last path segment of the uri
     *
     * @param uri uri ending with the row id of the entry to retrieve
     */
    private Cursor getSleep(Uri uri) {
        String rowId = uri.getLastPathSegment();
        // Columns are requested by these literal names and must match those the database exposes.
        String[] columns = new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1, "sleep_data",
                "sleep_data_min", "sleep_data_alarm",
                "sleep_data_rating", "KEY_SLEEP_DATA_DURATION",
                "KEY_SLEEP_DATA_SPIKES", "KEY_SLEEP_DATA_TIME_FELL_ASLEEP",
                "KEY_SLEEP_DATA_NOTE" };

        return sleepHistoryDatabase.getSleep(rowId, columns);
    }

    /**
     * Returns a Cursor over all entries that match the given query
     *
     * @param query The string to search for
     */
    private Cursor search(String query) {
        // Queries are lower-cased before matching, so searches ignore the case of the input.
        query = query.toLowerCase();
        // A null column list leaves the choice of columns to getSleepMatches.
        String[] columns = null;
        return sleepHistoryDatabase.getSleepMatches(query, columns);
    }

    /**
     * Returns a Cursor of suggestions over all entries that match the given query
     *
     * @param query The string to search for
     */
    private Cursor getSuggestions(String query) {
        query = query.toLowerCase();
        // The suggestion columns are the ones SearchManager reads to show a suggestion and build
        // its intent.
        String[] columns = new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

        return sleepHistoryDatabase.getSleepMatches(query, columns);
    }

    /**
     * Returns the MIME type for the given Uri.
     */
    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case SEARCH_WORDS:
                return WORDS_MIME_TYPE;
            case GET_WORD:
                return DEFINITION_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Returns the refreshed suggestion data for a shortcut refresh request.
     */
    private Cursor refreshShortcut(Uri uri) {
        // For shortcut refresh the last segment is taken as the row id; on the bare shortcut path
        // that segment is the path name itself.
        String rowId = uri.getLastPathSegment();
        String[] columns = new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
        return sleepHistoryDatabase.getSleep(rowId, columns);
    }

    /**
     * Unimplemented, do not use
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // This provider is read-only; every write path throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Unimplemented, do not use
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unimplemented, do not use
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

}
