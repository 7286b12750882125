/*
 * Lets the user pick PNG and JPEG images from the device media store, grouped by folder, and
 * returns the chosen paths to the caller. On start, ScanPictureTask queries the images in the
 * background and buckets each one by its parent directory into a map. It then fills the grid with
 * one descriptor per folder. Tapping a folder swaps the grid to that folder's children and sets
 * isFileMode, and back then restores the folder list instead of leaving. Tapping a file toggles it
 * in both the adapter's check state and checkedPicturePaths. The done button wraps those paths as
 * CheckedFile parcelables in the result intent.
 */
package com.lorredor.xiaoneitong;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorredor.data.CheckedFile;
import com.lorredor.data.PictureDescriptor;
import com.lorredor.ui.PictureGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FileImportActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    /**
     * Result extra holding the ArrayList of CheckedFile, and the incoming extra holding how many
     * files the caller already has.
     */
    public static final String FILE_PATH_KEY = "file_path_key";
    public static final String SIZE_KEY = "size_key";
    public static final int RESULT_CODE_FILE_IMPORT_SUCCESS = 0x01;
    private GridView pictureGrid;
    /**
     * True while the grid shows one folder's images; onBackPressed uses it to decide between going
     * up a level and finishing.
     */
    private boolean isFileMode = false;
    /**
     * Folder-level descriptors filled once by ScanPictureTask and reused whenever the user backs
     * out of a folder.
     */
    private ArrayList<PictureDescriptor> pictureDirectories;
    /**
     * Checked paths in the order they were tapped; this list, not the adapter's check state, is
     * what gets returned.
     */
    private ArrayList<String> checkedPicturePaths;
    private PictureGridAdapter pictureGridAdapter;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_import);
        init();
        // A missing extra yields 0, meaning the caller has no prior selections; the value is only
        // read in onItemClick, so reading it after init() starts the scan is fine.
        selectedSize = getIntent().getIntExtra(SIZE_KEY, 0);
    }

    @Override
    protected void init() {
        initBack();
        checkedPicturePaths = new ArrayList<String>();
        pictureGridAdapter = new PictureGridAdapter(this);
        pictureDirectories = new ArrayList<PictureDescriptor>();
        pictureGrid = (GridView) findViewById(R.id.file_grid);
        TextView btnComplete = (TextView) findViewById(R.id.done_btn);
        btnComplete.setOnClickListener(this);
        pictureGrid.setOnItemClickListener(this);
        pictureGrid.setAdapter(pictureGridAdapter);
        ScanPictureTask scanPictureTask = new ScanPictureTask();
        // The fresh map is filled in doInBackground and read again in onPostExecute through the
        // task's directories field.
        scanPictureTask.execute(new HashMap<String, PictureDescriptor>());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.done_btn:
            Intent intent = new Intent();
            ArrayList<CheckedFile> data = new ArrayList<CheckedFile>();
            // An empty selection still returns RESULT_OK with an empty list.
            for (int i = 0, size = checkedPicturePaths.size(); i < size; i++) {
                CheckedFile f = new CheckedFile();
                f.setFilePath(checkedPicturePaths.get(i));
                data.add(f);
            }
            
            intent.putParcelableArrayListExtra(FILE_PATH_KEY, data);
            setResult(RESULT_OK, intent);
            finish();
            break;

        default:
            break;
        }
    }

    private int selectedSize = 0;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.file_grid:
            // The adapter stores a ViewHolder in each cell's tag, and its descriptor tells whether
            // the cell is a folder or a file.
            PictureGridAdapter.ViewHolder viewHolder = (PictureGridAdapter.ViewHolder)view.getTag();
            PictureDescriptor descriptor = viewHolder.descriptor;
            if (!descriptor.isFile()) {
                pictureGridAdapter.setData(descriptor.getChilds());
                pictureGrid.smoothScrollToPosition(0);
                isFileMode = true;
            } else {
                String filePath = descriptor.getFilePath();
                // Paths never toggled have no stored state and come back null, which is treated as
                // unchecked.
                if (pictureGridAdapter.getCheckState(filePath) != null && pictureGridAdapter.getCheckState(filePath)) {
                    pictureGridAdapter.setCheckState(filePath, false);
                    checkedPicturePaths.remove(filePath);
                } else {
                    // The caller's count plus this screen's picks is capped at 9: with
                    // selectedSize 6 and 3 checked, a further tap on an unchecked file only shows
                    // a toast. Unchecking goes through the branch above, so it is never blocked.
                    if (checkedPicturePaths.size() + selectedSize == 9) {
                        Toast.makeText(getApplicationContext(), R.string.add_file_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    checkedPicturePaths.add(filePath);
                    pictureGridAdapter.setCheckState(filePath, true);
                }
                
                pictureGridAdapter.notifyDataSetChanged();
            }
            break;

        default:
            break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Inside a folder, back returns to the cached folder list and scrolls to the top instead
        // of closing the screen.
        if (isFileMode) {
            pictureGridAdapter.setData(pictureDirectories);
            isFileMode = false;
            pictureGrid.smoothScrollToPosition(0);
            pictureGrid.setSelection(0);
            pictureGrid.requestFocusFromTouch();
            pictureGrid.setSelection(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the map passed as its parameter and returns true when the media query yields a cursor,
     * false when it yields null.
     */
    private class ScanPictureTask extends AsyncTask<HashMap<String, PictureDescriptor>, Integer, Boolean> {
        private HashMap<String, PictureDescriptor> directories;

        @Override
        protected void onPreExecute() {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(FileImportActivity.this);
            }
            mProgressDialog.show();
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(HashMap<String, PictureDescriptor>... params) {
            directories = params[0];
            Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = getContentResolver();
            // Matches either MIME type and orders rows by DATE_MODIFIED with the default ascending
            // sort.
            Cursor cursor = cr.query(imgUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE
                    + "=?", new String[]{"image/png", "image/jpeg"}, MediaStore.Images.Media.DATE_MODIFIED);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    PictureDescriptor pd = new PictureDescriptor(filePath);
                    File file = new File(filePath);
                    // The DATA column is the file path, and its parent directory is the map key,
                    // so /a/b/1.jpg and /a/b/2.png end up as children of one "/a/b" descriptor.
                    String parent = file.getParent();
                    if (!directories.containsKey(parent)) {
                        PictureDescriptor parentDir = new PictureDescriptor(parent);
                        parentDir.addChild(pd);
                        directories.put(parent, parentDir);
                    } else {
                        PictureDescriptor parentDir = directories.get(parent);
                        parentDir.addChild(pd);
                    }
                }
                cursor.close();
                return true;
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is cancelled whether or not the query succeeded.
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
            }
            if (result) {
                // HashMap iteration order decides the folder order in the grid, not the scan
                // order.
                Set<String> keySet = directories.keySet();
                Iterator<String> it = keySet.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    pictureDirectories.add(directories.get(key));
                }
            }
            // Set even on failure, so the grid shows a possibly empty folder list and starts in
            // folder mode off.
            pictureGridAdapter.setData(pictureDirectories);
            isFileMode = false;
        }
    }

}
