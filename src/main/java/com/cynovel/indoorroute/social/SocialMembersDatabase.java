/*
 * Local SQLite cache of social-network members, one row per (social, id) pair enforced by a unique
 * index. sync replaces one network's member list in a single transaction by using a mark-and-sweep
 * synced flag. syncMacs updates the mac column across all networks from a map keyed by social and
 * id. Reads return IRSocialAccountInfo objects or a cursor whose column order
 * getAccountInfoFromCursor depends on.
 */
package com.cynovel.indoorroute.social;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynovel.indoorroute.social.IRSocialManager.SOCIAL;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialMembersDatabase extends SQLiteOpenHelper {

  private static final String T_SOCIAL_MEMBERS = "socialMembers";

  /**
   * Flag used only by sync to mark rows seen in the current run. It is not part of getColumns.
   */
  private static final String TC_SYNCED     = "synced";
  private static final String TC_FIRST_NAME = "firstName";
  private static final String TC_LAST_NAME  = "lastName";
  private static final String TC_EMAIL      = "email";
  private static final String TC_CITY       = "city";
  private static final String TC_PHONE      = "phone";
  private static final String TC_AVATAR_URL = "avatarUrl";
  private static final String TC_AGE        = "age";
  private static final String TC_GENDER     = "gender";
  private static final String TC_ID         = "id";
  private static final String TC_SOCIAL     = "social";
  private static final String TC_MAC        = "mac";

  /**
   * Any version change runs onUpgrade, which drops the table and recreates it, discarding every
   * cached row.
   */
  private static final int    DB_VERSION = 7;
  private static final String DB_NAME    = "social_members.db";

  public SocialMembersDatabase(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS " + T_SOCIAL_MEMBERS + "( " +
        TC_SYNCED + " INTEGER DEFAULT(0), " +
        TC_FIRST_NAME + " TEXT DEFAULT(NULL), " +
        TC_LAST_NAME + " TEXT DEFAULT(NULL), " +
        TC_EMAIL + " TEXT DEFAULT(NULL) ," +
        TC_CITY + " TEXT DEFAULT(NULL), " +
        TC_PHONE + " TEXT DEFAULT(NULL), " +
        TC_AVATAR_URL + " TEXT DEFAULT(NULL), " +
        TC_AGE + " TEXT DEFAULT(NULL), " +
        TC_GENDER + " TEXT DEFAULT(NULL), " +
        TC_ID + " TEXT DEFAULT(NULL), " +
        TC_SOCIAL + " TEXT DEFAULT(NULL), " +
        TC_MAC + " TEXT DEFAULT(NULL) " +
        ") ");

    db.execSQL(
        "CREATE UNIQUE INDEX IF NOT EXISTS idx" + "Memebers on " +
            T_SOCIAL_MEMBERS + " ( " + TC_SOCIAL + ", " + TC_ID + " ) ");

    db.execSQL(
        "CREATE INDEX IF NOT EXISTS idx" + "Socials on " +
        T_SOCIAL_MEMBERS + " ( " + TC_SOCIAL + " ) ");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS " + T_SOCIAL_MEMBERS);
    onCreate(db);
  }

  /**
   * Writes one column for the row matching social and id. When no row matches, nothing is
   * inserted.
   */
  private void updateField(String social, String id, String field, String value) {

    final ContentValues values = new ContentValues();
    values.put(field, value);

    getWritableDatabase()
        .update(
            T_SOCIAL_MEMBERS,
            values,
            getWhereString(social, id),
            getWhereArgs(social, id));
  }

  public void updatePhone(String social, String id, String phone) {
    updateField(social, id, TC_PHONE, phone);
  }

  public void updateEmail(String social, String id, String email) {
    updateField(social, id, TC_EMAIL, email);
  }

  /**
   * The order here fixes the cursor indices that getAccountInfoFromCursor reads by position, for
   * example index 9 for social and 10 for mac. Reordering this array changes which field each
   * index fills.
   */
  private String[] getColumns() {
    return new String[] {
        TC_FIRST_NAME,
        TC_LAST_NAME,
        TC_EMAIL,
        TC_CITY,
        TC_PHONE,
        TC_AVATAR_URL,
        TC_AGE,
        TC_GENDER,
        TC_ID,
        TC_SOCIAL,
        TC_MAC
    };
  }

  public IRSocialAccountInfo getMember(String social, String id) {
    return getMember(getReadableDatabase(), social, id);
  }

  private IRSocialAccountInfo getMember(SQLiteDatabase db, String social, String id) {

    final Cursor cursor =
        db.query(
            T_SOCIAL_MEMBERS,
            getColumns(),
            getWhereString(social, id),
            getWhereArgs(social, id), null, null, null);
    // A missing cursor or an empty result both yield null.
    if (null == cursor) {
      return null;
    }

    IRSocialAccountInfo member = null;

    if (cursor.moveToFirst()) {
      member = getAccountInfoFromCursor(cursor);
    }
    cursor.close();

    return member;
  }

  public static IRSocialAccountInfo getAccountInfoFromCursor(Cursor cursor) {

    // SOCIAL.valueOf needs the stored text to be an exact enum constant name; other text makes it
    // throw IllegalArgumentException.
    final IRSocialAccountInfo member = new IRSocialAccountInfo(SOCIAL.valueOf(cursor.getString(9)));

    member.firstName = cursor.getString(0);
    member.lastName = cursor.getString(1);
    member.email = cursor.getString(2);
    member.city = cursor.getString(3);
    member.phone = cursor.getString(4);
    member.avatarUrl = cursor.getString(5);
    member.age = cursor.getString(6);
    member.gender = cursor.getString(7);
    member.id = cursor.getString(8);
    member.mac = cursor.getString(10);

    // The member's uuid is taken from the stored mac value.
    member.uuid = member.mac;

    return member;
  }

  /**
   * The parameters are not used here. The placeholder values come from getWhereArgs, which must be
   * passed alongside.
   */
  private String getWhereString(String social, String id) {
    return TC_SOCIAL + "=? AND " + TC_ID + "=?";
  }

  // bound values for getWhereString
  private String[] getWhereArgs(String social, String id) {
    // String.valueOf turns a null argument into the text "null" rather than binding SQL NULL.
    return new String[] {String.valueOf(social), String.valueOf(id)};
  }

  /**
   * Returns an open cursor with the getColumns layout, sorted by last name then first name,
   * suitable for getAccountInfoFromCursor. The caller must close it.
   */
  public Cursor query(String social) {

    return getReadableDatabase().query(
        T_SOCIAL_MEMBERS,
        getColumns(),
        TC_SOCIAL + "=?",
        new String[] {String.valueOf(social)}, null, null,
        TC_LAST_NAME + ", " + TC_FIRST_NAME);
  }

  /**
   * Returns true if any row's mac changed. It runs without a transaction, so each update is
   * applied on its own.
   */
  public boolean syncMacs(HashMap<String, String> macsMap) {

    final SQLiteDatabase db = getWritableDatabase();

    final Cursor cursor = db.query(
        T_SOCIAL_MEMBERS,
        new String[] {
            TC_SOCIAL,
            TC_ID,
            TC_MAC
        },
        null, null, null, null, null);

    boolean res = false;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {

          final String social = cursor.getString(0);
          final String id = cursor.getString(1);
          final String currentMac = cursor.getString(2);

          // Rows without a social or id cannot form a map key and are skipped.
          if (null == social || social.isEmpty() ||
              null == id || id.isEmpty()) {
            continue;
          }

          // The key is social, an underscore, then id. For example, social "VK" with id "42" gives
          // the key "VK_42".
          String newMac = macsMap.get(social + "_" + id);
          final boolean isNewMacValid = null != newMac && !newMac.isEmpty();

          boolean needUpdate = false;
          if (isNewMacValid) {
            needUpdate =
                null == currentMac ||
                currentMac.isEmpty() ||
                !currentMac.equals(newMac);
          }
          else {
            // A member that is absent from the map, or mapped to an empty value, has its stored
            // mac cleared to an empty string. This happens only when a mac is currently set.
            if (null != currentMac && !currentMac.isEmpty()) {
              newMac = "";
              needUpdate = true;
            }
          }

          if (needUpdate) {

            final ContentValues macValues = new ContentValues(1);
            macValues.put(TC_MAC, newMac);

            db.update(
                T_SOCIAL_MEMBERS,
                macValues,
                getWhereString(social, id),
                getWhereArgs(social, id));

            res = true;
          }

        }
        while (cursor.moveToNext());
      }
      cursor.close();
    }

    return res;
  }


  /**
   * Returns true only when a row was inserted or deleted. Plain updates of existing members do not
   * count.
   */
  public boolean sync(String social, ArrayList<IRSocialAccountInfo> socialsList) {

    final SQLiteDatabase db = getWritableDatabase();

    final String whereStringBySocial = TC_SOCIAL + "=?";
    final String[] whereArgsBySocial = new String[] {String.valueOf(social)};

    db.beginTransaction();

    boolean res = false;
    final ContentValues values = new ContentValues();

    ///////////////
    //
    // обновить существующие записи
    //
    ///////////////
    values.put(TC_SYNCED, 0);

    // Marks every row of this network as unsynced. Rows that get no update in the loop below stay
    // at 0 and are deleted afterwards.
    db.update(T_SOCIAL_MEMBERS, values, whereStringBySocial, whereArgsBySocial);

    for (IRSocialAccountInfo member : socialsList) {
      values.clear();

      values.put(TC_SYNCED, 1);
      // Null fields are left out, so an update keeps the stored value, while an inserted row gets
      // the column default of NULL.
      if (null != member.firstName) {
        values.put(TC_FIRST_NAME, member.firstName);
      }
      if (null != member.lastName) {
        values.put(TC_LAST_NAME, member.lastName);
      }
      if (null != member.email) {
        values.put(TC_EMAIL, member.email);
      }
      if (null != member.city) {
        values.put(TC_CITY, member.city);
      }
      if (null != member.phone) {
        values.put(TC_PHONE, member.phone);
      }
      if (null != member.avatarUrl) {
        values.put(TC_AVATAR_URL, member.avatarUrl);
      }
      if (null != member.age) {
        values.put(TC_AGE, member.age);
      }
      if (null != member.gender) {
        values.put(TC_GENDER, member.gender);
      }

      final int count = db.update(
          T_SOCIAL_MEMBERS,
          values,
          getWhereString(social, member.id),
          getWhereArgs(social, member.id));

      // The update count decides between update and insert. The unique index on (social, id) keeps
      // one row per member.
      if (count < 1) {
        ///////////////
        //
        // еще нет такой записи, вставить
        //
        ///////////////
        values.put(TC_SOCIAL, social);
        values.put(TC_ID, member.id);

        db.insert(T_SOCIAL_MEMBERS, null, values);
        res = true;
      }

    }

    //////////////////
    //
    // удалить все записи, не получившие актуальное "sync" обновление
    //
    //////////////////

    int count = db.delete(
        T_SOCIAL_MEMBERS,
        whereStringBySocial + " AND " + TC_SYNCED + "=0",
        whereArgsBySocial);

    if (count > 0) {
      res = true;
    }


    // Marking the transaction successful before ending it commits the reset, the updates, the
    // inserts and the deletes together.
    db.setTransactionSuccessful();
    db.endTransaction();
    return res;
  }

}
