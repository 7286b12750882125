/*
 * Lets a subclass get a square picture from the camera or the gallery, cropped by the system crop
 * activity and then handed to onGetPicture. The three buttons in image_panel start a camera
 * capture, start a gallery pick, or do nothing, and every press hides the panel. Each path ends in
 * a crop request whose output file is named from the current time under CAMERA_PATH on the SD
 * card. mUploadPhotoPath tracks that file and is saved in the instance state, so it survives the
 * activity being recreated while the camera or the cropper is open.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorredor.util.FileManager;
import com.lorredor.util.FileUploader;

import java.io.File;
import java.io.IOException;

/**
 * 处理图片
 *
 */
public class PictureActivity extends BaseActivity {
    /**
     * Request codes that let onActivityResult tell the three results apart.
     */
    public static final int REQUEST_OPEN_CAMERA = 17;
    public static final int REQUEST_OPEN_GALLERY = 18;
    public static final int REQUEST_CODE_CUT_IMG = 19;
    public static final String CAMERA_PATH = "/com.lorredor.xiaoneitong/camera/";
    private static final String KEY_FILE_PATH = "file_path";
    protected LinearLayout imagePanel;
    /**
     * Crop output size in pixels, sent as outputX and outputY; the crop itself is fixed at a 1:1
     * aspect.
     */
    protected int imageWidth = 600;
    protected int imageHeight = 600;
    protected boolean isShowImage = false;
    protected FileUploader mFileUploader;
    /**
     * Path of the file in use: the camera output until the camera returns, and after that the crop
     * destination.
     */
    protected String mUploadPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mUploadPhotoPath = savedInstanceState.getString(KEY_FILE_PATH);
        }
        mFileUploader = FileUploader.getInstance();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_FILE_PATH, mUploadPhotoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void init() {
        initPicture();
    }

    private void initPicture() {
        imagePanel = (LinearLayout)findViewById(R.id.image_panel);
        Button camearaBtn = (Button)findViewById(R.id.camera_btn);
        Button gallerButton = (Button)findViewById(R.id.gallery_btn);
        Button cancelButton = (Button)findViewById(R.id.cancel_btn);
        camearaBtn.setOnClickListener(imageListener);
        gallerButton.setOnClickListener(imageListener);
        cancelButton.setOnClickListener(imageListener);
    }

    /**
     * Empty hook for subclasses; it receives the crop activity's result intent.
     */
    protected void onGetPicture(Intent intent) {
    };

    private View.OnClickListener imageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.gallery_btn:
                    openGallery();
                    break;
                case R.id.camera_btn:
                    openCamera();
                    break;
                case R.id.cancel_btn:
                    break;
            }
            // Runs for all three buttons, so the panel closes even when the choice is cancel.
            imagePanel.setVisibility(View.GONE);
            isShowImage = false;
        }
    };

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = new File(FileManager.getSDCardPath()+ CAMERA_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mUploadPhotoPath = FileManager.getSDCardPath() + CAMERA_PATH  + String.valueOf(System.currentTimeMillis()) + ".jpg";
        // The file is created empty in advance and its Uri is passed as EXTRA_OUTPUT, so the
        // camera writes the full image to this path.
        File file = new File(mUploadPhotoPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_OPEN_CAMERA);
    }

    private void openGallery() {
        File dir = new File(FileManager.getSDCardPath() + CAMERA_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_OPEN_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, which leaves mUploadPhotoPath unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_OPEN_CAMERA:
                // The camera wrote its image to mUploadPhotoPath. A new timestamped file becomes
                // the crop target and then the tracked path, so the original capture stays on
                // disk.
                File file = new File(mUploadPhotoPath);
                String tmpFile =  FileManager.getSDCardPath() + CAMERA_PATH + String.valueOf(System.currentTimeMillis()) + ".jpg";
                File desFile = new File(tmpFile);
                startPhotoZoom(Uri.fromFile(desFile), Uri.fromFile(file));
                mUploadPhotoPath = tmpFile;
                break;
            case REQUEST_OPEN_GALLERY:
                // The picked image is cropped directly from its content Uri; only the destination
                // is a new file, and it is recorded before the crop starts.
                Uri uri = data.getData();
                mUploadPhotoPath = FileManager.getSDCardPath() + CAMERA_PATH + String.valueOf(System.currentTimeMillis()) + ".jpg";
                File gFile = new File(mUploadPhotoPath);
                startPhotoZoom(Uri.fromFile(gFile), uri);
                break;
            case REQUEST_CODE_CUT_IMG:
                onGetPicture(data);
                break;
            default:
                break;
            }
        }
    }

    // uri: where the cropped image is written; oUri: the image to crop
    private void startPhotoZoom(Uri uri, Uri oUri) {
        // Asks for a 1:1 crop scaled to imageWidth by imageHeight and written to uri. return-data
        // is also set, so the cropped bitmap comes back in the result intent that onGetPicture
        // receives.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(oUri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", imageWidth);
        intent.putExtra("outputY", imageHeight);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CODE_CUT_IMG);
    }
}
