/*
 * Extends Record with a user, an aid, and modified and created times. user and aid have setters
 * that return this, so calls can be chained.
 */
package com.quavoto.sleepbot.models;

import android.content.Context;
import android.database.Cursor;

public class FullRecord extends Record {
    public static final String TAG = "SleepBot FullRecord";

    protected String user;
    protected String aid;
    protected long modified;
    protected long created;

    public FullRecord(final Context c) {
        super(c);
        user = "";
        aid = "";
        modified = 0;
        created = 0;
    }

    /**
     * Delegates entirely to Record's cursor constructor; this constructor assigns none of the four
     * fields added here.
     */
    public FullRecord(final Context context, final Cursor cursor) {
        super(context, cursor);
    }

    public FullRecord setUser(final String user) {
        this.user = user;
        return this;
    }

    public FullRecord setAid(final String aid) {
        this.aid = aid;
        return this;
    }

    public String getUser() {
        return user;
    }

    public String getAid() {
        return aid;
    }
}
