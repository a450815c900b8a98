/*
 * Lets an activity take a photo with the camera or pick one from a gallery, bring it to a working
 * size, re-encode it as a JPEG that keeps the source's EXIF orientation, and upload it on a
 * background task. The menu leads to openCamera or openGallery, which first check runtime
 * permissions; when a request has to be made, afterPermissionAction records which action
 * onRequestPermissionsResult should resume. onActivityResult then runs the pipeline, and all steps
 * share the mPhotoFile field as the current working file: camera target or gallery copy, then the
 * re-encoded file that the upload task sends and deletes. Subclasses learn the outcome through
 * three empty hook methods.
 */
package com.garbetro.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.commit451.modalbottomsheetdialogfragment.OptionRequest;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Photo;
import com.garbetro.data.user.User;
import com.garbetro.util.DateParser;
import com.garbetro.util.LPAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

/**
 * Base class for activities that add photos; it is also the listener for the bottom-sheet menu it
 * shows.
 */
abstract class BaseUploadPhotoActivity extends AppCompatActivity implements ModalBottomSheetDialogFragment.Listener{
    public static final String TAG = "BaseActivity";
    /**
     * Each of these two codes is used in three places: as the startActivityForResult request code,
     * as the menu option id and as the value of afterPermissionAction.
     */
    protected static final int CAMERA_PICTURE = 1000;
    protected static final int GALLERY_PICTURE = 1001;



    /**
     * Name of the camera target file inside the app's pictures folder; it is saved with the
     * instance state so mPhotoFile can be rebuilt if the activity is recreated while the camera is
     * open.
     */
    protected String       filename;
    protected File         mPhotoFile;
    protected User         user;
    /**
     * 0 means no action is pending; openCamera and openGallery set it before checking permissions.
     */
    private   int          afterPermissionAction = 0;

    /**
     * Replaced by a new task on each successful result.
     */
    protected LPAsyncTask<Void, Void, Photo> currentUploadingTask;

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filename", filename);
    }

    /**
     * Rebuilds mPhotoFile only when restoring from saved state, so a camera result that arrives
     * after recreation still finds its file.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String fn = savedInstanceState.getString("filename");
            if (fn != null)
                filename = fn;

            // The folder is <external storage>/Pictures/<package name>/; the mkdirs result is
            // ignored.
            File rootFolder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/" + getPackageName() + "/");
            if (!rootFolder.exists()) {
                rootFolder.mkdirs();
            }
            if (filename == null)
                filename = DateParser.dateToString(new Date(), DateParser.DF_FILE);
            mPhotoFile = new File(rootFolder, filename);
        }
    }


    /**
     * Only storage permission is needed here; if it is missing, a request is sent and the call
     * returns, to be resumed from the request-code-4 branch of onRequestPermissionsResult.
     */
    protected void openGallery() {
        afterPermissionAction = GALLERY_PICTURE;
        // request code 4: storage permission
        if (!checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4))
            return;

        Intent openGalleryIntent = new Intent();
        openGalleryIntent.setType("image/*");
        openGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(openGalleryIntent, GarbeTroApplication.getInstance().getString(R.string.str_select_photo)), GALLERY_PICTURE);
    }

    /**
     * Needs storage and camera permission; on failure, onRequestPermissionsResult calls this
     * method again once the grants arrive.
     */
    protected void openCamera() {
        afterPermissionAction = CAMERA_PICTURE;
        if (!checkPermission())
            return;

        Intent photoChooserIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File rootFolder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/" + getPackageName() + "/");
        if (!rootFolder.exists()) {
            rootFolder.mkdirs();
        }
        // A new timestamped name is made for each capture and overwrites the saved filename.
        filename = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        mPhotoFile = new File(rootFolder, filename);
        // The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws.
        Uri destination = FileProvider.getUriForFile(GarbeTroApplication.getInstance(), "com.garbetro.dating.provider", mPhotoFile);
        // Up to Lollipop, the URI is also attached as clip data with read and write grant flags so
        // the camera app may write to it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            photoChooserIntent.setClipData(ClipData.newRawUri("", destination));
            photoChooserIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Not a platform extra; only camera apps that read it act on it.
        photoChooserIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        photoChooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
        startActivityForResult(photoChooserIntent, CAMERA_PICTURE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick is only logged; onPhotoUploadFailed is not called in that
        // case.
        if (resultCode != RESULT_OK) {
            Log.e(TAG, "onActivityResult, bad resultCode " + resultCode);
            return;
        }
        System.gc();
        Bitmap photoBitmap = null;

        switch (requestCode) {
            // The camera app has written to mPhotoFile, which openCamera set or onCreate rebuilt.
            case CAMERA_PICTURE:
                photoBitmap = resizeImage();
                break;
            case GALLERY_PICTURE:
                Uri fileUrl = data.getData();
                File rootFolder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/" + getPackageName() + "/");
                if (!rootFolder.exists()) {
                    rootFolder.mkdirs();
                }
                // The gallery content is copied into a local file so that decoding and EXIF
                // reading can work on a file path.
                String uploadFileName = rootFolder.getAbsolutePath() + "/" + DateParser.dateToString(new Date(), DateParser.DF_FILE) + "_copy.jpg";
                try {
                    String prefix = "file://";
                    String uriString = fileUrl.toString();
                    if (uriString != null && uriString.contains("://")) {
                        prefix = "";
                    }
                    fileUrl = Uri.parse(prefix + uriString);
                    InputStream is = getContentResolver().openInputStream(fileUrl);
                    Log.v("TEST", "uploadFileName:" + uploadFileName + " fileUrl:" + uriString);

                    FileOutputStream fos = new FileOutputStream(uploadFileName);

                    // Copies in 1 KB chunks; the finally block closes both streams even if a read
                    // or write fails.
                    try {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    } finally {
                        is.close();
                        fos.close();
                    }
                    mPhotoFile = new File(uploadFileName);
                    photoBitmap = resizeImage();
                } catch (Exception e) {
                    // Any failure removes the partial copy and leaves photoBitmap null, which
                    // sends control into the failure branch below.
                    new File(uploadFileName).delete();
                    e.printStackTrace();
                }
                break;
            default:
                Log.e(TAG, "onActivityResult, requestCode " + requestCode);
                return;
        }
        // On failure only the gallery copy is deleted; a camera file stays on disk.
        if (photoBitmap == null || photoBitmap.getHeight() == 0 || photoBitmap.getWidth() == 0) {
            GarbeTroApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            if (requestCode == GALLERY_PICTURE && mPhotoFile != null)
                mPhotoFile.delete();
            mPhotoFile = null;
            onPhotoUploadFailed();
            return;
        }
        // The decoded bitmap carries no EXIF data, so it is written at JPEG quality 100 to a new
        // file, and the orientation is read from the source file and copied onto the new one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File rootFolder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/" + getPackageName() + "/");
        if (!rootFolder.exists()) {
            rootFolder.mkdirs();
        }
        String name = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        try {
            File f = new File(rootFolder, name);
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                bytes.writeTo(fo);
                bytes.flush();
                fo.flush();
                bytes.close();
            } finally {
                fo.close();
            }
            // The orientation is read before the gallery copy is deleted; if reading fails,
            // ORIENTATION_NORMAL is kept.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                if (mPhotoFile != null)
                    orientation = new ExifInterface(mPhotoFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                Log.e("TEST", e.getLocalizedMessage());
            }
            if (requestCode == GALLERY_PICTURE)
                mPhotoFile.delete(); // the copy of the gallery picture, its orientation read

            // From here on, mPhotoFile is the re-encoded file that the upload sends and then
            // deletes.
            mPhotoFile = f;
            try {
                ExifInterface exifInterface = new ExifInterface(mPhotoFile.getAbsolutePath());
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                exifInterface.saveAttributes();
            } catch (IOException e) {
                Log.e("TEST", e.getLocalizedMessage());
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Removes the new file and, for a gallery pick, the copy, then reports failure the
            // same way as a bad bitmap.
            new File(rootFolder, name).delete();
            if (requestCode == GALLERY_PICTURE)
                mPhotoFile.delete();
            GarbeTroApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            onPhotoUploadFailed();
            return;
        }

        currentUploadingTask = new LPAsyncTask<Void, Void, Photo>(this) {
            @Override
            protected void onPreExecute() {
                // Set before super.onPreExecute so that the base class sees the value when it
                // runs.
                showDialog = false;
                super.onPreExecute();
            }

            protected Photo doInBackground(Void... par) {
                GarbeTroResponse result = GarbeTroApplication.getInstance().getAccountService().addPhoto(mPhotoFile, 0, false);
                Log.v("TEST", "result.jsResponse:" + result.jsResponse);
                // Success needs both ok and a "photo" key; missing id or url fields fall back to
                // optInt's 0 and optString's empty string.
                if (result.ok && result.jsResponse.has("photo")) {
                    Photo photo = new Photo();
                    JSONObject jsPhoto = result.jsResponse.optJSONObject("photo");
                    if (jsPhoto != null) {
                        photo.id = jsPhoto.optInt("id");
                        photo.setUrl(jsPhoto.optString("url"));
                    }
                    return photo;
                }
                //error on server, show message to user
                else {
                    // doInBackground runs off the UI thread, so the toasts are posted to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("TEST", "result:" + result.errno + " " + result.strServerResponse);
                            // 7, 8: bad response data; 21: image too small; -1: no message shown
                            if (result.errno == GarbeTroResponse.ERR_CODE_INVALID_REQUEST || result.errno == GarbeTroResponse.ERR_CODE_ACCESS_DENIED)
                                GarbeTroApplication.getInstance().showToast(R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG);
                            else if (result.errno == GarbeTroResponse.ERR_CODE_IMAGE_TOO_SMALL)
                                GarbeTroApplication.getInstance().showToast(R.string.err_cant_image_too_small, Toast.LENGTH_LONG);
                            else if (result.errno != GarbeTroResponse.UNKNOWN_ERROR) {
                                GarbeTroApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                            }
                        }
                    });
                }
                return null;
            }

            // The hooks are called first; then the uploaded file is deleted whatever the outcome,
            // and any exception from the hooks or the delete is swallowed.
            protected void onPostExecute(Photo photo) {
                super.onPostExecute(photo);
                try {
                    if (photo != null)
                        onPhotoUploadFinished(photo);
                    else
                        onPhotoUploadFailed();
                    mPhotoFile.delete();
                    mPhotoFile = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // Called before the task starts, so a subclass can show progress before any result
        // arrives.
        onPhotoUploadStarted();
        currentUploadingTask.executeInThreadPool();
    }

    /**
     * Empty defaults; subclasses override the hooks they need.
     */
    public void onPhotoUploadStarted(){

    }
    public void onPhotoUploadFinished(Photo photo) {

    }
    public void onPhotoUploadFailed(){

    }

    /**
     * Decodes bounds only on the first pass. If the photo is at least 1280x720, it picks the
     * largest power-of-two sample size that keeps both sides at or above those limits: 4000x3000
     * gives i=2 (4000/2/2=1000 < 1280 stops the loop), so about 2000x1500 is decoded. Any decoding
     * error is caught, a toast is shown and null is returned.
     */
    private Bitmap resizeImage() {
        try {
            if (mPhotoFile == null)
                throw new FileNotFoundException("file not found");
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(mPhotoFile);
            BitmapFactory.decodeStream(boundsStream, null, bmpFactoryOptions);
            boundsStream.close();
            System.gc();
            if (bmpFactoryOptions.outWidth >= 1280 && bmpFactoryOptions.outHeight >= 720) {
                BitmapFactory.Options bmpFactoryOptions2 = new BitmapFactory.Options();
                int i = 1;
                while (bmpFactoryOptions.outWidth / i / 2 >= 1280 && bmpFactoryOptions.outHeight / i / 2 >= 720) {
                    i *= 2;
                }
                bmpFactoryOptions2.inSampleSize = i;
                System.gc();
                return BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), bmpFactoryOptions2);
            } else {
                // Smaller photos are doubled until the width passes 1280: 800x600 becomes
                // 1600x1200, while 2560x700 stays unchanged. An unreadable file reports a width of
                // 0 or less, skips the loop, and then fails in createScaledBitmap on the null
                // bitmap; that exception is caught below.
                while (bmpFactoryOptions.outWidth > 0 && bmpFactoryOptions.outWidth <= 1280) {
                    bmpFactoryOptions.outWidth *= 2;
                    bmpFactoryOptions.outHeight *= 2;
                }
                // Create the scaled photo.
                Bitmap bmp = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath());
                return Bitmap.createScaledBitmap(bmp, bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight, true);
            }
        } catch (Exception e) {
            GarbeTroApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The option ids are the request codes, so onModalOptionSelected can dispatch on them
     * directly.
     */
    public void showUploadPhotoMenu() {
        new ModalBottomSheetDialogFragment.Builder()
                .add(new OptionRequest(CAMERA_PICTURE, getString(R.string.str_add_photo_menu_selfie), R.drawable.take_photo_from_camera_icon))
                .add(new OptionRequest(GALLERY_PICTURE, getString(R.string.str_add_photo_menu_from_gallery), R.drawable.take_photo_from_gallery_icon))
                .header(getString(R.string.str_add_photo_menu_title), R.layout.modal_bottom_sheet_dialog_fragment_header)
                .show(getSupportFragmentManager(), "upload_photo");

    }

    @Override
    public void onModalOptionSelected(@Nullable String tag, @NonNull Option option) {
        if (option.getId() == CAMERA_PICTURE) {
            openCamera();
        } else if (option.getId() == GALLERY_PICTURE){
            openGallery();
        }
    }


    /**
     * Because of short-circuit evaluation, the camera permission is requested only after storage
     * is granted, so at most one request is in flight at a time.
     */
    public boolean checkPermission() {
        // request codes: 4 for storage, 3 for camera
        return (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4) &&
                        checkSelfPermission(Manifest.permission.CAMERA, 3));

    }

    /**
     * Returns true only if the permission is already granted; otherwise it starts an asynchronous
     * request and returns false, and the caller must stop and wait for onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int rqCode) {
        if (ContextCompat.checkSelfPermission(GarbeTroApplication.getInstance(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, rqCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.v("TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults) + " afterPermissionAction:" + afterPermissionAction);
        // Only the first result is checked, since each request asks for one permission; a denial
        // does nothing, and afterPermissionAction stays set.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("TEST", "STORAGE:" + ContextCompat.checkSelfPermission(GarbeTroApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                            " CAMERA:" + ContextCompat.checkSelfPermission(GarbeTroApplication.getInstance(), Manifest.permission.CAMERA) +
                            " AUDIO:" + ContextCompat.checkSelfPermission(GarbeTroApplication.getInstance(), Manifest.permission.RECORD_AUDIO)
            );
            //check photo permissions
            switch (requestCode) {
                // Camera was granted: if storage is granted too, the pending capture resumes;
                // otherwise checkPermission asks for storage again.
                case 3:
                    if (afterPermissionAction == CAMERA_PICTURE && ContextCompat.checkSelfPermission(GarbeTroApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openCamera();
                    } else
                        checkPermission();
                    break;
                case 4:
                    // Storage was granted: a pending gallery pick resumes at once, and a pending
                    // capture resumes through openCamera, which requests the camera permission if
                    // it is still missing.
                    if (afterPermissionAction == GALLERY_PICTURE) {
                        openGallery();
                        return;
                    } else if (afterPermissionAction == CAMERA_PICTURE && ContextCompat.checkSelfPermission(GarbeTroApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openCamera();
                    } else
                        checkPermission();
                    break;
            }
        }
    }
}
