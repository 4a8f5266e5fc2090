/*
 * Holds an advertisement's id, version, link and two orientation images, and saves, loads or
 * deletes those images as PNG files under the app's files directory in ads/portrait and
 * ads/landscape. Both orientations use the same imgName, so only the folder tells them apart;
 * storing, deleting and loading all build the same paths.
 */
package de.calvania.specialpro.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Ad {
    private int id = 0;
    private int version = 0;
    private String url = "";
    /**
     * File name shared by both orientation folders; empty by default.
     */
    private String imgName = "";
    private Bitmap imgPortrait = null;
    private Bitmap imgLandscape = null;


    public int getId() {
        return id;
    }
    public void setId(final int id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }
    public void setVersion(final int version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(final String url) {
        this.url = url;
    }

    public Bitmap getImgLandscape() {
        return imgLandscape;
    }
    public void setImgLandscape(final Bitmap imgLandscape) {
        this.imgLandscape = imgLandscape;
    }

    public Bitmap getImgPortrait() {
        return imgPortrait;
    }
    public void setImgPortrait(final Bitmap imgPortrait) {
        this.imgPortrait = imgPortrait;
    }

    public void storeImgPortrait(Context con) {
        storeImg(imgName,"portrait",getImgPortrait(),con);
    }

    public void storeImgLandscape(Context con) {
        storeImg(imgName,"landscape",getImgLandscape(),con);
    }

    public void deleteImgPortrait(Context con) {
        File dir = new File(con.getFilesDir()+"/ads/portrait");
        deleteImg(imgName,dir);
    }

    public void deleteImgLandscape(Context con) {
        File dir = new File(con.getFilesDir()+"/ads/landscape");
        deleteImg(imgName,dir);
    }

    /**
     * The result of delete is not checked, so a missing file passes silently.
     */
    private void deleteImg(String name,File dir) {
        File file = new File(dir+"/"+name);
        file.delete();
    }

    /**
     * Replaces any existing file, then writes the bitmap as PNG; the quality of 100 has no effect
     * on PNG, which is lossless. An IOException is printed and swallowed, so callers get no sign
     * of failure, and the stream is closed in finally either way.
     */
    private void storeImg(String name,String orientation,Bitmap img,Context con) {
        File file = new File(con.getFilesDir()+"/ads/"+orientation, name);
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

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    /**
     * Returns null when the file is absent or cannot be decoded, as BitmapFactory.decodeFile does.
     */
    public Bitmap loadImgLandscape(Context con) {
        String dir = con.getFilesDir().toString();
        return BitmapFactory.decodeFile(dir + "/ads/landscape/" + getImgName());
    }

    public Bitmap loadImgPortrait(Context con) {
        String dir = con.getFilesDir().toString();
        return BitmapFactory.decodeFile(dir+"/ads/portrait/"+getImgName());
    }
}
