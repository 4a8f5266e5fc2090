/*
 * Stores a map location together with a list of key/value tags and a key-to-value index of those
 * tags, and converts the tags to and from a JSON array text. Every tag goes through addTag, which
 * writes to both collections, so they stay in step. getTags writes the list as an array of
 * {"key","value"} objects, and setTags reads that same shape back.
 */
package de.calvania.specialpro.models;

import android.text.TextUtils;

import de.calvania.specialpro.models.map.GeoPoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.Tag;

public class Sign extends GeoPoint {

    public String node;
    public List<Tag> tags = new ArrayList<>();
    /**
     * Holds one entry per key. A repeated key overwrites the value but keeps the key's first
     * insertion position, while tags keeps every duplicate in order.
     */
    public LinkedHashMap<String, String> dictionary = new LinkedHashMap<>();

    public Sign(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /**
     * Keeps tags and dictionary in step. Adding ("a","1") and then ("a","2") leaves two list
     * entries, and getValue("a") returns "2".
     */
    public void addTag(Tag tag) {
        tags.add(tag);
        dictionary.put(tag.key, tag.value);
    }

    public void addTag(String key, String value) {
        addTag(new Tag(key, value));
    }

    /**
     * An index at or past the end returns null, but a negative index still throws from
     * ArrayList.get.
     */
    public Tag getTag(int index) {
        if (index < tags.size())
            return tags.get(index);

        return null;
    }

    public String getValue(String key)  {
        if (dictionary.containsKey(key)) {
            return dictionary.get(key);
        }

        return null;
    }

    /**
     * Produces text such as [{"key":"a","value":"1"}], in list order and with duplicates kept. An
     * empty list gives "[]".
     */
    public String getTags() {
        JSONArray list = new JSONArray();

        for (int i = 0; i < tags.size(); i++) {
            try {
                Tag tag = tags.get(i);
                JSONObject object = new JSONObject();

                object.put("key", tag.key);
                object.put("value", tag.value);

                list.put(object);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list.toString();
    }

    /**
     * Appends to the existing tags without clearing them, so calling it twice with the same text
     * doubles every entry. Null or empty text changes nothing.
     */
    public void setTags(String tags) {
        if (TextUtils.isEmpty(tags))
            return;

        try {
            JSONArray list = new JSONArray(tags);

            // If an element fails to parse, the tags read before it stay added and the rest are
            // skipped, because the catch sits outside the loop.
            for (int i = 0; i < list.length(); i++) {
                JSONObject object = list.getJSONObject(i);

                addTag(object.getString("key"), object.getString("value"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
