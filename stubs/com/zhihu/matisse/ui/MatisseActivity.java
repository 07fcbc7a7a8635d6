/*
 * Stand-in for the Matisse media picker screen: lists the device's media of the chosen kinds from
 * MediaStore; tapping an item selects it, and once the limit is reached (or the back key is
 * pressed with a selection) the chosen URIs are returned under Matisse.EXTRA_RESULT_SELECTION.
 */
package com.zhihu.matisse.ui;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.ArrayList;

public class MatisseActivity extends ListActivity {
    private final ArrayList<Uri> uris = new ArrayList<>();
    private final ArrayList<Uri> selection = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<>();
        Uri collection = MediaStore.Files.getContentUri("external");
        String[] projection = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE };
        try (Cursor cursor = getContentResolver().query(collection, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String mimeType = cursor.getString(2);
                for (MimeType type : Matisse.mimeTypes) {
                    if (mimeType != null && mimeType.startsWith(type.prefix)) {
                        uris.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
                        names.add(cursor.getString(1));
                    }
                }
            }
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        selection.add(uris.get(position));
        // This stub returns as soon as the limit is reached, unlike Matisse, whose picker waits
        // for its apply button.
        if (selection.size() >= Matisse.maxSelectable) {
            finishWithSelection();
        }
    }

    @Override
    public void onBackPressed() {
        // Back with items selected returns them in this stub, whereas Matisse's picker returns no
        // selection on back.
        if (selection.isEmpty()) {
            super.onBackPressed();
        } else {
            finishWithSelection();
        }
    }

    private void finishWithSelection() {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, selection);
        setResult(RESULT_OK, data);
        finish();
    }
}
