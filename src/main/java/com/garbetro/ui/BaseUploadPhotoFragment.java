package com.garbetro.ui;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.commit451.modalbottomsheetdialogfragment.OptionRequest;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Photo;
import com.garbetro.data.Video;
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
import java.util.Date;

import org.json.JSONObject;

/**
 * Fragment twin of BaseUploadPhotoActivity: photo from camera or gallery, resized and uploaded
 * to album uploadAlbumId; subclasses get the onPhotoUpload… hooks.
 */
public abstract class BaseUploadPhotoFragment extends BaseFragment implements ModalBottomSheetDialogFragment.Listener {
    protected static final int CAMERA_PICTURE = 1000;
    protected static final int GALLERY_PICTURE = 1001;

    protected FragmentActivity context;
    protected String filename;
    protected File mPhotoFile;
    protected User user;
    protected int uploadAlbumId = 0;
    protected boolean inUploadingState = false;
    private int afterPermissionAction = 0;

    protected LPAsyncTask<Void, Void, Photo> currentUploadingTask;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filename", filename);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String fn = savedInstanceState.getString("filename");
            if (fn != null)
                filename = fn;
            if (filename == null)
                filename = DateParser.dateToString(new Date(), DateParser.DF_FILE);
            mPhotoFile = new File(getPhotoFolder(), filename);
        }
    }

    private File getPhotoFolder() {
        File rootFolder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/" + GarbeTroApplication.getInstance().getPackageName() + "/");
        if (!rootFolder.exists()) {
            rootFolder.mkdirs();
        }
        return rootFolder;
    }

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

    protected void openCamera() {
        afterPermissionAction = CAMERA_PICTURE;
        if (!checkPermission())
            return;

        Intent photoChooserIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        filename = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        mPhotoFile = new File(getPhotoFolder(), filename);
        Uri destination = FileProvider.getUriForFile(GarbeTroApplication.getInstance(), "com.garbetro.dating.provider", mPhotoFile);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            photoChooserIntent.setClipData(ClipData.newRawUri("", destination));
            photoChooserIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        photoChooserIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        photoChooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
        startActivityForResult(photoChooserIntent, CAMERA_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "onActivityResult, bad resultCode " + resultCode);
            return;
        }
        Bitmap photoBitmap = null;

        switch (requestCode) {
            case CAMERA_PICTURE:
                photoBitmap = resizeImage();
                break;
            case GALLERY_PICTURE:
                String uploadFileName = getPhotoFolder().getAbsolutePath() + "/" + DateParser.dateToString(new Date(), DateParser.DF_FILE) + "_copy.jpg";
                try {
                    Uri fileUrl = data.getData();
                    String uriString = fileUrl.toString();
                    if (!uriString.contains("://")) {
                        fileUrl = Uri.parse("file://" + uriString);
                    }
                    InputStream is = GarbeTroApplication.getInstance().getContentResolver().openInputStream(fileUrl);
                    FileOutputStream fos = new FileOutputStream(uploadFileName);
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
                    new File(uploadFileName).delete();
                    Log.e(TAG, "", e);
                }
                break;
            default:
                Log.e(TAG, "onActivityResult, requestCode " + requestCode);
                return;
        }
        if (photoBitmap == null || photoBitmap.getHeight() == 0 || photoBitmap.getWidth() == 0) {
            GarbeTroApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            if (requestCode == GALLERY_PICTURE && mPhotoFile != null)
                mPhotoFile.delete();
            mPhotoFile = null;
            onPhotoUploadFailed();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File rootFolder = getPhotoFolder();
        String name = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        try {
            File f = new File(rootFolder, name);
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                bytes.writeTo(fo);
                fo.flush();
                bytes.close();
            } finally {
                fo.close();
            }
            // keep the orientation of the original picture
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                if (mPhotoFile != null)
                    orientation = new ExifInterface(mPhotoFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }
            if (requestCode == GALLERY_PICTURE)
                mPhotoFile.delete(); // the copy of the gallery picture, its orientation read
            mPhotoFile = f;
            try {
                ExifInterface exifInterface = new ExifInterface(mPhotoFile.getAbsolutePath());
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                exifInterface.saveAttributes();
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
            new File(rootFolder, name).delete();
            if (requestCode == GALLERY_PICTURE)
                mPhotoFile.delete();
            GarbeTroApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            onPhotoUploadFailed();
            return;
        }

        final int albumId = uploadAlbumId;
        currentUploadingTask = new LPAsyncTask<Void, Void, Photo>(getActivity()) {
            private GarbeTroResponse result;

            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Photo doInBackground(Void... par) {
                result = GarbeTroApplication.getInstance().getAccountService().addPhoto(mPhotoFile, albumId, false);
                if (result.ok && result.jsResponse.has("photo")) {
                    Photo photo = new Photo();
                    JSONObject jsPhoto = result.jsResponse.optJSONObject("photo");
                    if (jsPhoto != null) {
                        photo.id = jsPhoto.optInt("id");
                        photo.setUrl(jsPhoto.optString("url"));
                    }
                    return photo;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Photo photo) {
                super.onPostExecute(photo);
                inUploadingState = false;
                if (photo == null && result != null) {
                    // 7, 8: bad response data; 21: image too small; -1: no message shown
                    if (result.errno == GarbeTroResponse.ERR_CODE_INVALID_REQUEST || result.errno == GarbeTroResponse.ERR_CODE_ACCESS_DENIED)
                        GarbeTroApplication.getInstance().showToast(R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG);
                    else if (result.errno == GarbeTroResponse.ERR_CODE_IMAGE_TOO_SMALL)
                        GarbeTroApplication.getInstance().showToast(R.string.err_cant_image_too_small, Toast.LENGTH_LONG);
                    else if (result.errno != GarbeTroResponse.UNKNOWN_ERROR)
                        GarbeTroApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                }
                try {
                    if (photo != null)
                        onPhotoUploadFinished(photo);
                    else
                        onPhotoUploadFailed();
                    if (mPhotoFile != null)
                        mPhotoFile.delete();
                    mPhotoFile = null;
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        };

        inUploadingState = true;
        onPhotoUploadStarted();
        currentUploadingTask.executeInThreadPool();
    }

    public void onPhotoUploadStarted() {
    }

    public void onPhotoUploadFinished(Photo photo) {
    }

    public void onPhotoUploadFailed() {
    }

    public void onVideoUploadFinished(Video video) {
    }

    private Bitmap resizeImage() {
        try {
            if (mPhotoFile == null)
                throw new FileNotFoundException("file not found");
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(mPhotoFile);
            BitmapFactory.decodeStream(boundsStream, null, bmpFactoryOptions);
            boundsStream.close();
            if (bmpFactoryOptions.outWidth >= 1280 && bmpFactoryOptions.outHeight >= 720) {
                // large picture: decode subsampled
                BitmapFactory.Options bmpFactoryOptions2 = new BitmapFactory.Options();
                int i = 1;
                while (bmpFactoryOptions.outWidth / i / 2 >= 1280 && bmpFactoryOptions.outHeight / i / 2 >= 720) {
                    i *= 2;
                }
                bmpFactoryOptions2.inSampleSize = i;
                return BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), bmpFactoryOptions2);
            } else {
                // small picture: scale up past 1280 wide
                while (bmpFactoryOptions.outWidth > 0 && bmpFactoryOptions.outWidth <= 1280) {
                    bmpFactoryOptions.outWidth *= 2;
                    bmpFactoryOptions.outHeight *= 2;
                }
                Bitmap bmp = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath());
                return Bitmap.createScaledBitmap(bmp, bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight, true);
            }
        } catch (Exception e) {
            GarbeTroApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            Log.e(TAG, "", e);
        }
        return null;
    }

    public void showUploadPhotoMenu() {
        new ModalBottomSheetDialogFragment.Builder()
                .add(new OptionRequest(CAMERA_PICTURE, getString(R.string.str_add_photo_menu_selfie), R.drawable.take_photo_from_camera_icon))
                .add(new OptionRequest(GALLERY_PICTURE, getString(R.string.str_add_photo_menu_from_gallery), R.drawable.take_photo_from_gallery_icon))
                .header(getString(R.string.str_add_photo_menu_title), R.layout.modal_bottom_sheet_dialog_fragment_header)
                .show(getChildFragmentManager(), "upload_photo");
    }

    @Override
    public void onModalOptionSelected(@Nullable String tag, @NonNull Option option) {
        if (option.getId() == CAMERA_PICTURE) {
            openCamera();
        } else if (option.getId() == GALLERY_PICTURE) {
            openGallery();
        }
    }

    public boolean checkPermission() {
        // request codes: 4 for storage, 3 for camera
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4) &&
                checkSelfPermission(Manifest.permission.CAMERA, 3);
    }

    public boolean checkSelfPermission(String permission, int rqCode) {
        if (ContextCompat.checkSelfPermission(GarbeTroApplication.getInstance(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, rqCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            boolean storageGranted = ContextCompat.checkSelfPermission(GarbeTroApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            switch (requestCode) {
                case 3:
                    if (afterPermissionAction == CAMERA_PICTURE && storageGranted)
                        openCamera();
                    else
                        checkPermission();
                    break;
                case 4:
                    if (afterPermissionAction == GALLERY_PICTURE)
                        openGallery();
                    else if (afterPermissionAction == CAMERA_PICTURE)
                        openCamera();
                    break;
            }
        }
    }
}
