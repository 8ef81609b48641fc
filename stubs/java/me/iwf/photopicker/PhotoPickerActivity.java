/*
 * Stand-in for the photo picker library's screen (not served): lists the image files in Pictures and DCIM
 * (no .gif unless asked), lets the user tick up to the count and returns their paths as "SELECTED_PHOTOS".
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PhotoPickerActivity extends Activity {

    private final ArrayList<String> photos = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int max = getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
        String pattern = getIntent().getBooleanExtra(PhotoPicker.EXTRA_SHOW_GIF, false)
                ? "(?i).+\\.(jpe?g|png|webp|bmp|gif)" : "(?i).+\\.(jpe?g|png|webp|bmp)";
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pattern);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), pattern);

        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, photos));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An extra tick is silently undone here, whereas the library's picker refuses it
                // with a toast about the maximum count.
                if (list.getCheckedItemCount() > max) {
                    list.setItemChecked(position, false);
                }
            }
        });
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selected = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < photos.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(photos.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, selected));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(done);
        setContentView(layout);
    }

    private void collect(File dir, String pattern) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, pattern);
            } else if (file.getName().matches(pattern)) {
                photos.add(file.getAbsolutePath());
            }
        }
    }
}
