/*
 * Robolectric tests that drive the package-list content provider through the application's
 * ContentResolver, the way another component would. Two helpers read results back: count gives the
 * number of rows a selection matches, and nameOf gives the packageName of the row an item URI
 * addresses, or null when none matches. The assertions depend on the seeded table having 40 rows
 * with ids 1 to 40, so each test assumes it starts from that seeded state.
 */
package com.lenovo.powercenter.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.powercenter.network.PackageContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryContentProviderTest {

    private static final Uri PACKAGES = PackageContract.PackageInfos.CONTENT_URI;

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Projects only _id and packageName. The cursor is closed in finally, so it is released even
     * if getCount throws. A null cursor would raise a NullPointerException here rather than give
     * 0.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, new String[] {"_id", "packageName"}, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private String nameOf(Uri item) {
        Cursor c = resolver.query(item, new String[] {"packageName"}, null, null, null);
        try {
            // moveToFirst is false when the item URI matches no row, for example after that row
            // was deleted. The helper then returns null, which the second test relies on.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void keptOnlinePackagesAreInsertedQueriedUpdatedAndDeleted() {
        // the table starts with the default apps kept online
        int seeded = count(PACKAGES, null);
        assertEquals(40, seeded);
        assertEquals(1, count(PACKAGES, "packageName=?", "com.tencent.mm"));

        ContentValues values = new ContentValues();
        values.put("packageName", "org.example.radio");
        Uri item = resolver.insert(PACKAGES, values);
        // Ids are given in sequence, so with 40 seeded rows the first insert gets id 41. This
        // holds only while the seeded ids run from 1 to 40 with no gaps.
        assertEquals(ContentUris.withAppendedId(PACKAGES, seeded + 1), item);
        assertEquals("org.example.radio", nameOf(item));

        values.put("packageName", "org.example.player");
        assertEquals(1, resolver.update(item, values, null, null));
        assertEquals("org.example.player", nameOf(item));

        // A delete on the table URI uses the selection alone. Exactly one row must match, and
        // removing it brings the count back to the seeded 40.
        assertEquals(1, resolver.delete(PACKAGES, "packageName=?", new String[] {"org.example.player"}));
        assertEquals(seeded, count(PACKAGES, null));
    }

    @Test
    public void itemUriRulesOnlyTouchTheAddressedRow() {
        // Ids 1 and 2 are taken from the seeded rows. secondName is read before any change, so the
        // later check shows that row 2 was not touched.
        Uri first = ContentUris.withAppendedId(PACKAGES, 1);
        Uri second = ContentUris.withAppendedId(PACKAGES, 2);
        String secondName = nameOf(second);

        // an update on one row leaves the others as they were, also with an extra selection
        ContentValues values = new ContentValues();
        values.put("packageName", "org.example.maps");
        // On an item URI the id and the extra selection must both match. The row's name is not
        // "no.such.app", so nothing is updated and the result is 0.
        assertEquals(0, resolver.update(first, values, "packageName=?", new String[] {"no.such.app"}));
        // nameOf(first) is evaluated before the update runs, so the selection matches the row's
        // current name and exactly one row changes.
        assertEquals(1, resolver.update(first, values, "packageName=?", new String[] {nameOf(first)}));
        assertEquals("org.example.maps", nameOf(first));
        assertEquals(secondName, nameOf(second));

        // a delete on one row takes that row alone
        assertEquals(1, resolver.delete(second, null, null));
        assertNull(nameOf(second));
        assertEquals("org.example.maps", nameOf(first));

        // inserting is only allowed on the table URI; a missing name is stored as ""
        assertNull(resolver.insert(first, values));
        Uri blank = resolver.insert(PACKAGES, new ContentValues());
        assertEquals("", nameOf(blank));
        // The blank row gets an id above 40 even though row 2 was deleted earlier, so ids keep
        // counting up and freed ids are not reused.
        assertTrue(ContentUris.parseId(blank) > 40);
    }
}
