/*
 * A process-wide singleton for shared app state and helpers. init stores the application context,
 * the screen size and the typeface loaded from fonts/font.ttf. File helpers build paths under a
 * folder on external storage named by the header string resource. The context stored by init is
 * used by saveFile, saveVideo, isFileDownloaded, getVideoFile, getHashKey and getHeaderDirectory,
 * so these need init to have run. Preference flags live in a private SharedPreferences file named
 * after app_name. Other helpers cover connectivity, Volley retry policy and request URLs.
 */
package com.am.lovestatus.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.am.lovestatus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class AppHelper {

    private static AppHelper instance;
    private String token;
    /**
     * Set only by init; the file and resource helpers rely on it being set.
     */
    private Context context = null;
    private Typeface typeface = null;
    private String apiBaseUrl = "http://www.admin-api.example/AtoZ_admin/api/";
    /**
     * Only the most recent dialog is tracked, since each showProgressDialog call replaces this
     * reference.
     */
    private ProgressDialog progressDialog;
    private int screenWidth, screenHeight;

    private AppHelper() {

    }

    public static AppHelper getInstance() {
        if (instance == null)
            instance = new AppHelper();
        return instance;
    }

    /* Checks if external storage is mounted read-only */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

    /* Checks if external storage is mounted for read and write */
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Package-private; ApplicationClass.onCreate calls it. Until then the screen sizes are 0 and
     * the typeface is null.
     */
    void init(Context context) {
        this.context = context;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/font.ttf");
    }

    /**
     * Pairs with getApiVersion through the "apiVersion" key.
     */
    public void saveApiVersion(Context context, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putInt("apiVersion", value);
        editor.apply();
    }

    public void showToast(Context context,String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both logging methods have empty bodies, so calling them has no effect.
     */
    public void logMessage(String tag, String msg) {
    }

    public void logError(Exception e) {
    }

    public final void applyRetryPolicy(Request request) {
        // 100000 ms gives a 100-second timeout per attempt, with Volley's default retry count and
        // backoff multiplier.
        int socketTimeout = 100000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
    }

    /**
     * Writes into the header directory on external storage, replacing any file with the same name.
     * Returns false, leaving no partial file, when the write fails.
     */
    public boolean saveFile(byte[] imageData, String filename) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + File.separator + context.getResources().getString(R.string.header));
        // If the folder can't be created, the stream open below throws and the method returns
        // false.
        myDir.mkdirs();
        File file = new File(myDir, filename);

        // try-with-resources closes the stream before returning on both paths.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(imageData);
            fos.flush();
            return true;
        } catch (Exception e) {
            AppHelper.getInstance().logError(e);
            file.delete();
            return false;
        }
    }

    public boolean saveVideo(byte[] videoData, String packageName, String filename) {
        // The extension is always appended, so "clip" is saved as "clip.mp4".
        filename += ".mp4";
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + File.separator + context.getResources().getString(R.string.header));
        myDir.mkdirs();
        File file = new File(myDir, filename);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(videoData);
            fos.flush();
            return true;
        } catch (Exception e) {
            AppHelper.getInstance().logError(e);
            file.delete();
            return false;
        }
    }

    public boolean checkNetworkConnection(Context context, boolean show) {
        // Get Connectivity Manager class object from Systems Service
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get Network Info from connectivity Manager
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Check for network connections
        if ((activeNetwork != null) && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            return true;
        } else {
            if (show) {
                String message = context.getString(R.string.internet_error);
                showToast(context,message);
            }
            return false;
        }

    }

    public boolean isFileDownloaded(String fileName) {
        /*
         * Checks if external storage is available for read and write
         */
        boolean mExternalStorageWriteable;
        // A mounted volume and any state other than read-only both count as writable; only the
        // read-only state skips straight to false.
        if (isExternalStorageMounted()) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else if (isExternalStorageReadOnly()) {
            // We can only read the media
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageWriteable = true;
        }

        String root;
        if (mExternalStorageWriteable) {
            root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + File.separator + context.getResources().getString(R.string.header));

            // The folder may be created as a side effect of checking.
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            return new File(myDir, fileName).exists();
        }
        return false;
    }


    public int getApiVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Returns 2 until saveApiVersion has stored a value.
        return sharedPreferences.getInt("apiVersion", 2);
    }

    public String getCategoryListUrl(){
        return apiBaseUrl+"common_manage/categoryslist";
    }

    /**
     * Builds a new map on each call, so callers may change it freely.
     */
    public Map<String,String> getCategoryParams(){
        Map<String, String> params = new HashMap<>();
        params.put("tag","videos");
        params.put("swag","CategoryAdapter");
        params.put("category","Love");
        return params;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Kept only in this field, so it is not stored in preferences.
     */
    public void setToken(String newToken){
        token = newToken;
    }

    public String getToken(){
        return token;
    }

    /**
     * Persisted flag; getInterstitialAdUnitId and getAppId read it to choose between the
     * j_-prefixed string resources and the plain ones.
     */
    public void setTokenReplace(Context context, boolean tokenReplace) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putBoolean("tokenReplace", tokenReplace);
        editor.apply();
    }

    public boolean isTokenReplace(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("tokenReplace", false);
    }

    public Typeface getTypeface(){
        return typeface;
    }

    /**
     * Returns the path whether or not the file exists, creating the folder if needed.
     */
    public File getVideoFile(String vName) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + File.separator + context.getResources().getString(R.string.header));
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        return new File(myDir, vName);
    }

    /**
     * Builds a new dialog on each call. Because it isn't cancelable, it stays open until
     * dismissProgressDialog runs.
     */
    public final void showProgressDialog(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public void dismissProgressDialog(){
        // Does nothing when no dialog was shown or it is already closed.
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    public String getInterstitialAdUnitId(Context context) {
        return isTokenReplace(context)?context.getString(R.string.j_interestial_ad_unit_id):context.getString(R.string.interestial_ad_unit_id);
    }

    public String getAppId(Context context) {
        return isTokenReplace(context)?context.getString(R.string.j_app_id):context.getString(R.string.app_id);
    }

    public String getHashKey() {
        return context.getString(R.string.hash_main_key);
    }

    public File getHeaderDirectory() {
        String root = Environment.getExternalStorageDirectory().toString();
        File dir = new File(root + File.separator + context.getResources().getString(R.string.header));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

}
