package com.tapcrowd.app.modules.voting;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A voting poll (a row of table votingpolls).
 */
public class PollObject {

    public String id;
    public String title;

    /** The polls of the cursor's rows; the cursor is left open. */
    public List<PollObject> fromCursor(Cursor cursor) {
        List<PollObject> polls = new ArrayList<>();
        // Reads from the cursor's current position onward, so rows already passed are not
        // included.
        while (cursor.moveToNext()) {
            PollObject poll = new PollObject();
            poll.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            poll.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            polls.add(poll);
        }
        return polls;
    }
}
