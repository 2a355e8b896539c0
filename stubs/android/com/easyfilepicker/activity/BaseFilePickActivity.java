// Stand-in for the EasyFilePicker library's pickers (com.easyfilepicker), which no registry serves:
// the list that the four picker activities share, built in code. It lists the files under the
// device's external storage whose suffix is one of the "Suffix" extra (or the picker's own, when
// the extra is absent), lets the user tick up to "MaxNumber" (9 when absent) and returns them
// under the picker's result key as an ArrayList<Parcelable>. Back cancels.
package com.easyfilepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easyfilepicker.filter.entity.BaseFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseFilePickActivity extends Activity {

    private final String title;
    private final String resultKey;
    private final String[] defaultSuffixes;
    private final List<File> files = new ArrayList<>();
    private ListView list;
    private Button done;
    private int maxNumber;

    protected BaseFilePickActivity(String title, String resultKey, String... defaultSuffixes) {
        this.title = title;
        this.resultKey = resultKey;
        this.defaultSuffixes = defaultSuffixes;
    }

    protected abstract BaseFile newFile(long id, String path, long size);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);
        maxNumber = getIntent().getIntExtra("MaxNumber", 9);
        String[] suffixes = getIntent().getStringArrayExtra("Suffix");
        File root = Environment.getExternalStorageDirectory();
        collect(root, lowerCase(suffixes != null ? suffixes : defaultSuffixes));
        files.sort((a, b) -> a.getPath().compareToIgnoreCase(b.getPath()));

        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getPath().substring(root.getPath().length() + 1));
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.getCheckedItemCount() > maxNumber) {
                list.setItemChecked(position, false);
                Toast.makeText(this, "Up to " + maxNumber + " can be picked", Toast.LENGTH_SHORT).show();
            }
            showCount();
        });
        TextView empty = new TextView(this);
        empty.setText("No files found");
        list.setEmptyView(empty);
        done = new Button(this);
        done.setOnClickListener(v -> finishWithPicked());
        showCount();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(empty);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(done);
        setContentView(layout);
    }

    private static List<String> lowerCase(String[] suffixes) {
        List<String> lower = new ArrayList<>();
        for (String suffix : suffixes) {
            lower.add(suffix.toLowerCase(Locale.ROOT));
        }
        return lower;
    }

    /**
     * Walks the directory tree, skipping hidden entries and directories it can't read.
     */
    private void collect(File dir, List<String> suffixes) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            String name = entry.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (entry.isDirectory()) {
                collect(entry, suffixes);
            } else if (suffixes.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                files.add(entry);
            }
        }
    }

    private void showCount() {
        done.setText("Done (" + list.getCheckedItemCount() + "/" + maxNumber + ")");
    }

    private void finishWithPicked() {
        ArrayList<Parcelable> picked = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < files.size(); i++) {
            if (checked.get(i)) {
                File file = files.get(i);
                picked.add(newFile(mediaStoreId(file), file.getPath(), file.length()));
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(resultKey, picked));
        finish();
    }

    /**
     * The file's id in the media store, which thumbnails are looked up by; 0 when it has none.
     */
    private long mediaStoreId(File file) {
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getPath()}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
