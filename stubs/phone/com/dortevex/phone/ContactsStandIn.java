package com.dortevex.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts (the system's contacts provider, which Robolectric lacks):
 * contacts by id with their display name, and each one's phone number, as an app reads them
 * after the contacts app hands it a picked contact's URI.
 */
public class ContactsStandIn extends ContentProvider {

    private static final List<String[]> sContacts = new ArrayList<>();

    /** Adds a contact to the phone; returns the URI the contacts app hands over when it is picked. */
    public static Uri add(String name, String number) {
        sContacts.add(new String[]{name, number});
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, sContacts.size());
    }

    /** The contact's URI by id (contacts/<id>) or its numbers (data/phones, selection contact_id=<id>). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
        long id = phones ? Long.parseLong(selection.replaceAll("\\D", "")) : ContentUris.parseId(uri);
        MatrixCursor cursor = phones
                ? new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER})
                : new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
        if (id >= 1 && id <= sContacts.size()) {
            String[] contact = sContacts.get((int) id - 1);
            cursor.addRow(new Object[]{id, phones ? contact[1] : contact[0]});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
