/*
 * Holds a company's profile (name, info, link, config pass, version), its icon and splash bitmaps,
 * a JSON style object and a list of information entries. Static helpers save and load PNG files
 * directly in the app's files directory by name, and redimensionar scales a bitmap to a fixed
 * size.
 */
package de.calvania.specialpro.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Company {
    //Company info
    public static String PORTRAIT = "portrait.png";
    public static String LANDSCAPE  = "landscape.png";
    public static String ICON = "icon.png";
    private String name = "";
    private String info = "";
    private Bitmap icon = null;
    private Bitmap splashLandscape = null;
    private Bitmap  splashPortrait = null;
    private String url = "";
    private String configPass = "";

    /**
     * Returns null instead of throwing when the key is absent from the style object.
     */
    public String getStyleValue(String key) {
        try {
            return style.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    //Company styles
    public JSONObject getStyle() {
        return style;
    }

    public void setStyle(JSONObject style) {
        this.style = style;
    }

    /**
     * Starts as an empty object, so lookups before setStyle return null rather than failing on a
     * null style.
     */
    private JSONObject style= new JSONObject();

    public String getName() {
        return name;
    }
    public void setName(final String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(final String info) {
        this.info = info;
    }

    public String getConfigPass() {
        return configPass;
    }
    public void setConfigPass(final String pass) {
        this.configPass = pass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public Bitmap getSplashLandscape() {
        return splashLandscape;
    }

    public void setSplashLandscape(final Bitmap splashLandscape) {
        this.splashLandscape = splashLandscape;
    }

    public Bitmap getSplashPortrait() {
        return splashPortrait;
    }

    public void setSplashPortrait(final Bitmap splashPortrait) {
        this.splashPortrait = splashPortrait;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(final Bitmap icon) {
        this.icon = icon;
    }

    private int  version = 0;

    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    /**
     * Starts empty; setCompanyInfo stores the given list reference without copying, and
     * getCompanyInfo returns that live list, so callers can change it in place.
     */
    private List<CompanyInformation> companyInfo = new ArrayList<CompanyInformation>();


    public List<CompanyInformation> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInformation> companyInfo) {
        this.companyInfo = companyInfo;
    }

    /**
     * Any existing file of that name is removed first, then the bitmap is written as lossless PNG,
     * so the quality argument has no effect. IOExceptions are printed and swallowed, and the
     * stream is closed in finally.
     */
    public static void storeImg(String name, Bitmap img, Context con) {
        File file = new File(con.getFilesDir(), name);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            img.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(fOut!=null) {
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads from the same files directory root that storeImg writes to; decodeFile returns null
     * when the file is missing or cannot be decoded.
     */
    public static Bitmap loadImg(String name,Context con) {
        String dir = con.getFilesDir().toString();
        return BitmapFactory.decodeFile(dir + "/" + name);
    }



    /**
     * Scales each axis on its own to 65 pixels, so the aspect ratio is not kept: a 130x260 bitmap
     * gets factors 0.5 and 0.25 and becomes 65x65. Filtering is off, giving nearest-neighbour
     * sampling.
     */
    public Bitmap redimensionar(Bitmap mBitmap){
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        // We calculate the scale to reduce
        float scaleWidth = ((float) 65) / width;
        float scaleHeight = ((float) 65) / height;
        // We perform the rescaling
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
        return mBitmap;
    }

    /**
     * An entry of the company's information list; nothing fills the list yet.
     */
    public static class CompanyInformation {
    }
}
