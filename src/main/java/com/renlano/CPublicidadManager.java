/*
 * Turns an "images" JSON array into five parallel lists for an image carousel: carousel items,
 * link URLs, titles, ids and display times. The walk starts from a random entry, so the order
 * rotates between builds. The constructor hands each readable entry to fillData, which appends
 * exactly one value to every list, so index k refers to the same entry in all five. ready becomes
 * true only after a non-empty array was walked. Two static helpers remove the app cache directory
 * recursively.
 */
package com.renlano;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;
import org.json.JSONArray;
import org.json.JSONObject;

public class CPublicidadManager {

    /**
     * Stays false when "images" is missing, is not an array, or is empty.
     */
    public boolean ready;
    public List<CarouselItem> listImg=new ArrayList<>();
    public List<String> listUrl=new ArrayList<>();
    public List<String> listTitle=new ArrayList<>();
    public List<Long> listId=new ArrayList<>();
    public List<Integer> listTime=new ArrayList<>();


    public CPublicidadManager(Context context,JSONObject jo){

        JSONArray jaImages=null;
        try{
        jaImages=jo.getJSONArray("images");
        }catch (Exception e){}
        if (jaImages!=null){
            int jMax=jaImages.length();
            if(jMax>0){
                // start at a random image and wrap around
                Random rand = new Random();
                // Example: with jMax 4 and i 2 the two loops visit 2, 3, 0, 1, so each entry is
                // read once. An entry that is not a JSON object adds nothing to any list, so the
                // lists can be shorter than the array.
                int i = rand.nextInt(jMax);
                for  (int j=i; j<jMax;j++){
                    JSONObject joImg=null;
                    try{
                        joImg=jaImages.getJSONObject(j);
                    }catch (Exception e){}
                    if (joImg!=null){
                        fillData(joImg);
                    }
                }
                for  (int j=0; j<i;j++){
                    JSONObject joImg=null;
                    try{
                        joImg=jaImages.getJSONObject(j);
                    }catch (Exception e){}
                    if (joImg!=null){
                        fillData(joImg);
                    }
                }
                ready=true;
            }
        }
    }

    private void fillData(JSONObject joImg){
        String link="";
        long id=-1L;
        // Missing or non-numeric fields fall back to defaults: id -1, empty strings and time 0.
        try {id= joImg.getLong("idpublicidad");}catch (Exception e){}
        listId.add(id);
        String title="";
        try {title= joImg.getString("title");}catch (Exception e){}
        listTitle.add(title);
        String img="";
        try {img= joImg.getString("img");}catch (Exception e){}
        listImg.add(new CarouselItem(img,title));
        try {link= joImg.getString("url");}catch (Exception e){}
        listUrl.add(link);
        int tim=0;
        try {tim= joImg.getInt("time");}catch (Exception e){}
        // The time field is read in seconds and stored in milliseconds, so 5 becomes 5000.
        listTime.add(tim*1000);
    }

    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Deletes depth-first, removing children before their directory because a directory must be
     * empty to be deleted. The first child that fails stops the walk and returns false, leaving
     * the rest in place. A null or nonexistent path also returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir!=null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

}
