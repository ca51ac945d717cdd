/*
 * Caches the "my" and "all" topic lists in the topic table of DbHelper's database, so
 * DbHelper.init must have run first. batchInsert appends a list in one transaction, each row
 * flagged 1 or 0 and holding the whole FeedbackInfo as Java-serialized bytes. query reads a list
 * back a page at a time in _id order, which is insertion order. clear drops one list, and isVoted
 * looks a fid up in the vote table.
 */
package com.lenovo.feedback.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.feedback.network.feedback.FeedbackInfo;
import com.lenovo.feedback.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Local cache of the feedback topic lists ("my" and "all"), in server order, read a page at a
 * time. Each row keeps the whole FeedbackInfo (serialized).
 */
public class FeedBackTopicDB {
	/** Rows per local page, the same as a server page (AvatarApi ONE_TOPIC_PAGE_COUNT). */
	public static final int PAGE_COUNT = 13;

	/**
	 * A null fid gives false without touching the database.
	 */
	public static boolean isVoted(String fid) {
		if (fid == null) {
			return false;
		}
		Cursor c = null;
		try {
			c = DbHelper.db().query("vote", null, "fid=?", new String[] {fid}, null, null, null);
			// True only when at least one vote row matched the fid.
			return c.moveToFirst();
		} catch (Exception e) {
			LogUtil.error(FeedBackTopicDB.class, "isVoted", e);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** One page of cached topics from offset; the user id (if given) limits it to that user's. */
	public static ArrayList<FeedbackInfo> query(Context context, int offset, String userId, boolean my) {
		ArrayList<FeedbackInfo> list = new ArrayList<FeedbackInfo>();
		Cursor c = null;
		try {
			// The my flag is stored as 1 or 0, so it is matched as the text "1" or "0".
			String sel = "my=?";
			String[] args = new String[] {my ? "1" : "0"};
			if (userId != null) {
				sel = "my=? AND userid=?";
				args = new String[] {my ? "1" : "0", userId};
			}
			// SQLite's "offset,count" limit skips then takes: offset 26 gives the 27th to 39th
			// rows of the list.
			c = DbHelper.db().query("topic", new String[] {"data"}, sel, args, null, null, "_id ASC",
					offset + "," + PAGE_COUNT);
			while (c.moveToNext()) {
				FeedbackInfo info = fromBytes(c.getBlob(0));
				// Rows that fail to deserialize are dropped, so a page may hold fewer than
				// PAGE_COUNT topics.
				if (info != null) {
					list.add(info);
				}
			}
		} catch (Exception e) {
			LogUtil.error(FeedBackTopicDB.class, "query", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	public static void clear(boolean my) {
		try {
			// Deletes only the rows of the one list; the other list and the vote table stay.
			DbHelper.db().delete("topic", "my=?", new String[] {my ? "1" : "0"});
		} catch (Exception e) {
			LogUtil.error(FeedBackTopicDB.class, "clear", e);
		}
	}

	public static void batchInsert(ArrayList<FeedbackInfo> infos, boolean my) {
		if (infos == null || infos.isEmpty()) {
			return;
		}
		SQLiteDatabase db = DbHelper.db();
		// If any insert or serialization throws, setTransactionSuccessful is skipped and
		// endTransaction rolls back the whole batch.
		db.beginTransaction();
		try {
			for (FeedbackInfo info : infos) {
				ContentValues v = new ContentValues();
				v.put("fid", info.fid);
				v.put("my", my ? 1 : 0);
				v.put("userid", info.fuid);
				v.put("ftime", info.ftime);
				v.put("data", toBytes(info));
				db.insert("topic", null, v);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.error(FeedBackTopicDB.class, "batchInsert", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Throws if the FeedbackInfo cannot be serialized, which aborts the batch.
	 */
	private static byte[] toBytes(FeedbackInfo info) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(info);
		oos.close();
		return bos.toByteArray();
	}

	/**
	 * Any read or cast failure gives null.
	 */
	private static FeedbackInfo fromBytes(byte[] data) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			return (FeedbackInfo) ois.readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
