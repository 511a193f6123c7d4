/*
 * Third registration screen: it captures two photos with the camera app, a KYC photo and an NIC
 * photo, shows them, uploads both and forwards their keys to ActRegisterStepFour. onCreate wires
 * the views. Tapping a photo or retake view calls launchCamera, which creates the target file and
 * records its path before starting the camera; onActivityResult then decodes that file, updates
 * the view and marks the photo as taken. submitRegistration reads those flags, then chains a token
 * refresh, the KYC upload, a second token refresh and the NIC upload, each started from the
 * previous callback. checkAndRequestPermissions and onRequestPermissionsResult keep
 * cameraPermitted up to date.
 */
package kh.ipay.mobile.ui.profile.Registration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import api.ResponseListener;

import upload.ImageUploadTask;
import upload.UploadCallback;

import dialog.DialogType;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActRegisterStepThree extends ActCommon {
    /**
     * Set from checkAndRequestPermissions and later from onRequestPermissionsResult; it gates
     * every camera launch and the final submit.
     */
    boolean cameraPermitted = false;
    /**
     * True once a KYC photo has been decoded and shown, or loaded from the session;
     * submitRegistration will not proceed while this is false.
     */
    boolean kycPhotoTaken = false;
    /**
     * Same rule as kycPhotoTaken, for the NIC photo.
     */
    boolean nicPhotoTaken = false;
    ImageView kycImageView;
    ImageView nicImageView;
    Button guestButton;
    ImageView kycRetakeView;
    ImageView nicRetakeView;
    ImageView kycInfoView;
    ImageView nicInfoView;
    /**
     * Directory the camera writes into, set in launchCamera and passed to compressImage; it is
     * saved in onSaveInstanceState so it survives recreation while the camera app is in front.
     */
    File photoDir;
    /**
     * Paths keep a file: scheme so that Uri.parse(...).getPath() in onActivityResult turns them
     * back into a plain file path; after a capture they hold the path that compressImage returns.
     */
    String kycPhotoPath;
    String nicPhotoPath;
    /**
     * Last path segment of the matching path, passed to ImageUploadTask as the file name.
     */
    String kycPhotoName;
    String nicPhotoName;
    ImageView previewImageView;
    /**
     * Requested together under request code 1. The second entry depends on API level:
     * READ_MEDIA_IMAGES from API 33 (TIRAMISU), READ_EXTERNAL_STORAGE before that.
     * onRequestPermissionsResult reads the grant results by index in this order.
     */
    private static final String[] permissions = new String[] { Manifest.permission.CAMERA, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Checks that both photos exist and permission is held, then uploads the photos in sequence
     * and opens step four. Data from earlier steps arrives as intent extras and is forwarded
     * unchanged; lat and long default to 0 when absent.
     */
    public void submitRegistration() {
        Intent intent = getIntent();
        final String fName = intent.getStringExtra("fname");
        // Starts at 1 and drops to 0 on the first failed check; only a value of 1 starts the
        // upload chain.
        int REGI_SUCCESS = 1;
        final String lName = intent.getStringExtra("lname");
        final String email = intent.getStringExtra("email");
        final String mobile = intent.getStringExtra("mobile");
        final String nic = intent.getStringExtra("nic");
        final String passport = intent.getStringExtra("passport");
        final double lat = intent.getDoubleExtra("lat", 0);
        final double lng = intent.getDoubleExtra("long", 0);
        // Checks run in the order KYC photo, NIC photo, permission, so one tap reports only the
        // first missing item.
        if (!kycPhotoTaken) {
            REGI_SUCCESS = 0;
            showError(getString(R.string.register_failed), getString(R.string.identification_photo_details), DialogType.ERROR, getString(R.string.close));
        } else {
            if (!nicPhotoTaken) {
                REGI_SUCCESS = 0;
                showError(getString(R.string.register_failed), getString(R.string.nic_pp_photo_details), DialogType.ERROR, getString(R.string.close));
            } else {
                if (!cameraPermitted) {
                    REGI_SUCCESS = 0;
                    showError(getString(R.string.register_failed), getString(R.string.permision_required), DialogType.ERROR, getString(R.string.close));
                    // Requests permission again. The result is false whenever anything was
                    // missing, and a later grant reaches cameraPermitted only through
                    // onRequestPermissionsResult, so the user must tap again to submit.
                    cameraPermitted = checkAndRequestPermissions(this);
                }
            }
        }
        if (REGI_SUCCESS == 1) {
            // A token refresh runs before each upload. Its result and response code are not
            // inspected; the upload simply starts from the callback.
            refreshNoLoginToken(new ResponseListener() {
                @Override
                public void onRequestComplete(String result, int responseCode) {
                    String kycName = kycPhotoName;
                    // Uploads the bitmap currently shown in the view, set by setImageBitmap in
                    // onCreate or onActivityResult; the KYC image goes through scaleBitmap first.
                    Bitmap bitmap = ((BitmapDrawable)kycImageView.getDrawable()).getBitmap();

                    showProgress(true);
                    // customerkyc is the upload category, and the toString of the callback result
                    // becomes the key sent to step four.
                    new ImageUploadTask("customerkyc", kycPhotoPath, kycName, scaleBitmap(bitmap), ActRegisterStepThree.this, new UploadCallback() {
                        @Override
                        public void onError(final Exception e) {
                            showProgress(false);
                            // Any upload error shows the same server error with no retry; tapping
                            // submit again restarts the whole chain from the KYC upload.
                            showError(getString(R.string.register_failed), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }

                        @Override
                        public void onSuccess(Object result) {
                            showProgress(false);
                            // Key of the stored KYC image, held in a final local so the nested NIC
                            // callbacks can forward it.
                            final String kycPicKey = result.toString();

                            refreshNoLoginToken(new ResponseListener() {
                                @Override
                                public void onRequestComplete(String result, int responseCode) {
                                    // Uploading NIC
                                    String nicName = nicPhotoName;
                                    // The NIC bitmap is uploaded as displayed, without
                                    // scaleBitmap.
                                    Bitmap bitmap = ((BitmapDrawable)nicImageView.getDrawable()).getBitmap();
                                    showProgress(true);
                                    new ImageUploadTask("customernic", nicPhotoPath, nicName, bitmap, ActRegisterStepThree.this, new UploadCallback() {
                                        @Override
                                        public void onError(final Exception e) {
                                            showProgress(false);
                                            showError(getString(R.string.register_failed),
                                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                        }

                                        @Override
                                        public void onSuccess(Object result) {
                                            showProgress(false);
                                            final String nicPicKey = result.toString();

                                            // Reached only when both uploads have succeeded;
                                            // finish is not called, so this activity stays on the
                                            // back stack.
                                            Intent intent = new Intent(ActRegisterStepThree.this, ActRegisterStepFour.class);
                                            intent.putExtra("fname", fName);
                                            intent.putExtra("lname", lName);
                                            intent.putExtra("email", email);
                                            intent.putExtra("mobile", mobile);
                                            intent.putExtra("lat", lat);
                                            intent.putExtra("long", lng);
                                            intent.putExtra("nic", nic);
                                            intent.putExtra("passport", passport);
                                            intent.putExtra("kyc_pic", kycPicKey);
                                            intent.putExtra("nic_pp_pic", nicPicKey);
                                            // code is forwarded only when the caller supplied it,
                                            // so step four receives it only when this screen did.
                                            if(getIntent().hasExtra("code")) {
                                                intent.putExtra("code", getIntent().getStringExtra("code"));
                                            }
                                            startActivity(intent);
                                        }
                                    }, app).execute();
                                }
                            });
                        }
                    }, app).execute();
                }
            });

        }
    }
    /**
     * Creates a uniquely named JPEG in the storage directory and asks the camera app to write into
     * it through a FileProvider URI. The request code, 1040 for KYC or 1041 for NIC, selects which
     * path and name fields record the file, and it comes back in onActivityResult.
     */
    public void launchCamera(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Date date = new Date();
        // The prefix is the first name, an underscore and the current millis, and createTempFile
        // appends random digits. For example, first name Ann and millis 1234 give a file like
        // Ann_1234 followed by digits and .jpg.
        String timeStamp = getIntent().getStringExtra("fname") + "_" + date.getTime();
        String directoryName = Environment.DIRECTORY_DCIM;
        File storageDir = Environment.getExternalStoragePublicDirectory(directoryName);

        photoDir = new File(getStorageDirectory(true));
        // The mkdirs result is ignored; if the directory cannot be used, createTempFile throws
        // IOException and the catch runs.
        photoDir.mkdirs();
        try {
            File imageFile = File.createTempFile(
                    timeStamp,  /* prefix */
                    ".jpg",         /* suffix */
                    photoDir      /* directory */
            );
            if (requestCode == 1040) {
                kycPhotoPath = "";
                kycPhotoPath = "file:" + imageFile.getAbsolutePath();
                // lastIndexOf("/")+1 keeps only the file name, so file:/a/b/Ann_1234.jpg gives
                // Ann_1234.jpg.
                kycPhotoName = kycPhotoPath.substring(kycPhotoPath.lastIndexOf("/") + 1);
            } else if (requestCode == 1041) {
                nicPhotoPath = "";
                nicPhotoPath = "file:" + imageFile.getAbsolutePath();
                nicPhotoName = nicPhotoPath.substring(nicPhotoPath.lastIndexOf("/") + 1);
            }

            // getUriForFile throws IllegalArgumentException if the authority or directory is not
            // configured for the provider; only IOException is caught here.
            Uri photoURI = FileProvider.getUriForFile(this, "kh.ipay.mobile.provider", imageFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, requestCode);
        } catch (IOException e) {
            // On failure the permissions are requested again, but the return value is not stored
            // and no camera is launched.
            checkAndRequestPermissions(this);
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the camera, image read and external write permissions are all
     * granted. Otherwise it asks for all three under request code 1 and returns false at once,
     * before the user answers.
     */
    public boolean checkAndRequestPermissions(Activity activity) {
        int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int readExtStoragePermission = ContextCompat.checkSelfPermission(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeexternalStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((cameraPermission != PackageManager.PERMISSION_GRANTED) || (readExtStoragePermission != PackageManager.PERMISSION_GRANTED) || (writeexternalStoragePermission != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity, permissions, 1);
            return false;
        }
        return true;
    }

    /**
     * Only the left action bar icon is handled, and it closes this step; the method returns true
     * for every view.
     */
    public boolean actionBarClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ivActionBarLeft:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1040) {
            if (resultCode == Activity.RESULT_OK) {
                Uri photoUri = Uri.parse(kycPhotoPath);
                File photo = new File(photoUri.getPath());
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of the width and height to save memory, so a 4000x3000
                    // photo becomes a 1000x750 bitmap.
                    options.inSampleSize = 4;
                    // The flag and the retake view are set before decoding. If decoding, rotation
                    // or compression throws, the catch clears the flag again, but the retake view
                    // stays visible.
                    kycPhotoTaken = true;
                    kycRetakeView.setVisibility(View.VISIBLE);
                    // Once a photo exists the main image stops responding to taps, and retaking
                    // goes through the retake view.
                    kycImageView.setClickable(false);
                    Bitmap bitmap;
                    try (FileInputStream in = new FileInputStream(photo)) {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    }
                    kycImageView.setImageBitmap(rotateBitmap(bitmap, photo));
                    // The path is replaced by what compressImage returns, so the upload uses that
                    // file and its name.
                    kycPhotoPath = compressImage(photoDir, kycPhotoPath);
                    kycPhotoName = kycPhotoPath.substring(kycPhotoPath.lastIndexOf("/") + 1);
                } catch (Exception e) {
                    kycPhotoTaken = false;
                    showError(getString(R.string.register_failed), getString(R.string.identification_photo_details), DialogType.ERROR, getString(R.string.close));
                }
            }
        } else if (requestCode == 1041) {
            if (resultCode == Activity.RESULT_OK) {
                // Same steps as the KYC branch, using the NIC fields and NIC error text.
                Uri photoUri = Uri.parse(nicPhotoPath);
                File photo = new File(photoUri.getPath());
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    nicPhotoTaken = true;
                    nicRetakeView.setVisibility(View.VISIBLE);
                    nicImageView.setClickable(false);
                    Bitmap bitmap;
                    try (FileInputStream in = new FileInputStream(photo)) {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    }
                    nicImageView.setImageBitmap(rotateBitmap(bitmap, photo));
                    nicPhotoPath = compressImage(photoDir, nicPhotoPath);
                    nicPhotoName = nicPhotoPath.substring(nicPhotoPath.lastIndexOf("/") + 1);
                } catch (Exception e) {
                    nicPhotoTaken = false;
                    showError(getString(R.string.register_failed), getString(R.string.nic_pp_photo_details), DialogType.ERROR, getString(R.string.close));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_register_step_three);
        setupActionBar(getResources().getString(R.string.create_account), R.drawable.back, true, 0, false);

        kycImageView = (ImageView) findViewById(R.id.ivKYC);
        nicImageView = (ImageView) findViewById(R.id.ivNIC_PP);
        guestButton = (Button) findViewById(R.id.btnGuest);
        kycRetakeView = (ImageView) findViewById(R.id.ivKYCRetake);
        nicRetakeView = (ImageView) findViewById(R.id.ivNICRetake);
        kycInfoView = (ImageView) findViewById(R.id.ivKycInfo);
        nicInfoView = (ImageView) findViewById(R.id.ivNicPpInfo);
        previewImageView = (ImageView) findViewById(R.id.ivImage);
        // Restores only the paths and directory; the taken flags are not in the bundle and come
        // from the session images below.
        if (savedInstanceState != null) {
            kycPhotoPath = savedInstanceState.getString("kycPhotoPath");
            nicPhotoPath = savedInstanceState.getString("nicPhotoPath");
            String savedDir = savedInstanceState.getString("photoDir");
            if (savedDir != null) {
                photoDir = new File(savedDir);
            }
        }
        // Requests permissions on every creation. The result is false until all are granted, and a
        // later grant updates cameraPermitted through onRequestPermissionsResult.
        cameraPermitted = checkAndRequestPermissions(this);

        if (app.getSession().getKycImage() != null) {
            // Session images are Base64 strings, and a decoded image counts as taken so the user
            // need not capture it again.
            byte[] decodedString = Base64.decode(app.getSession().getKycImage(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            kycImageView.setImageBitmap(decodedByte);
            kycPhotoTaken = true;
            kycRetakeView.setVisibility(View.VISIBLE);
            kycImageView.setClickable(false);
        }
        if (app.getSession().getNicImage() != null) {
            byte[] decodedString = Base64.decode(app.getSession().getNicImage(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            nicImageView.setImageBitmap(decodedByte);
            nicPhotoTaken = true;
            nicRetakeView.setVisibility(View.VISIBLE);
            nicImageView.setClickable(false);
        }

        kycImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission, a tap shows an error and requests permission again instead
                // of opening the camera; the other three capture listeners follow the same
                // pattern.
                if (cameraPermitted) {
                    launchCamera(1040);
                } else {
                    showError(getString(R.string.register_failed), getString(R.string.permision_required_camera_storage), DialogType.ERROR, getString(R.string.close));
                    cameraPermitted = checkAndRequestPermissions(ActRegisterStepThree.this);
                }
            }
        });
        kycRetakeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraPermitted) {
                    launchCamera(1040);
                } else {
                    showError(getString(R.string.register_failed), getString(R.string.permision_required_camera_storage), DialogType.ERROR, getString(R.string.close));
                    cameraPermitted = checkAndRequestPermissions(ActRegisterStepThree.this);
                }
            }
        });
        kycInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActRegisterStepThree.this, ActInfo.class);
                // ActInfo receives a Y flag keyed id here, and keyed nic from the NIC info view.
                intent.putExtra("id", "Y");
                startActivity(intent);
            }
        });

        nicImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraPermitted) {
                    launchCamera(1041);
                } else {
                    showError(getString(R.string.register_failed), getString(R.string.permision_required_camera_storage), DialogType.ERROR, getString(R.string.close));
                    cameraPermitted = checkAndRequestPermissions(ActRegisterStepThree.this);
                }
            }
        });
        nicRetakeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraPermitted) {
                    launchCamera(1041);
                } else {
                    showError(getString(R.string.register_failed), getString(R.string.permision_required_camera_storage), DialogType.ERROR, getString(R.string.close));
                    cameraPermitted = checkAndRequestPermissions(ActRegisterStepThree.this);
                }
            }
        });
        nicInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActRegisterStepThree.this, ActInfo.class);
                intent.putExtra("nic", "Y");
                startActivity(intent);
            }
        });
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guest button is the submit action for this step.
                submitRegistration();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the paths and directory are saved; photo names and taken flags are rebuilt in
        // onActivityResult or from the session in onCreate.
        outState.putString("kycPhotoPath", kycPhotoPath);
        outState.putString("nicPhotoPath", nicPhotoPath);
        if (photoDir != null) {
            outState.putString("photoDir", photoDir.getAbsolutePath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Grant results follow the order of the permissions array: camera, image read, external
        // write. From API 33 only the first two are checked, and before that all three are; any
        // denial leaves cameraPermitted false. An empty result array, as when the request is
        // interrupted, leaves cameraPermitted unchanged.
        if (requestCode == 1 && grantResults.length > 0) {
            boolean isAllGranted = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    isAllGranted = true;
                }
            } else {
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) && (grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                    isAllGranted = true;
                }
            }
            cameraPermitted = isAllGranted;
        }
    }
}
