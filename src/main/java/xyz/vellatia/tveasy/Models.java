/*
 * Builds Group, Channel and AppUpdate objects from the start answer using the opt* getters, so a
 * missing field becomes 0, "", false or an empty list instead of raising. parseGroups makes each
 * Group, each Group makes its Channels and passes its own name down, and each Channel fills three
 * parallel source lists in a single loop. parseUpdate turns a null object into a null result.
 */
package xyz.vellatia.tveasy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalog and update data of the start answer. Missing fields get empty values, so a partial
 * answer still gives usable objects.
 */
final class Models {
    private Models() {
    }

    /**
     * Groups in catalog order. Entries that are not objects are skipped.
     */
    static List<Group> parseGroups(JSONArray array) {
        List<Group> groups = new ArrayList<>();
        // A missing "groups" array gives an empty, mutable list.
        if (array == null) return groups;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects, such as a bare number, are dropped, so indexes in the
            // result can differ from the array's.
            if (item != null) groups.add(new Group(item));
        }
        return groups;
    }

    static AppUpdate parseUpdate(JSONObject json) {
        // Null means the answer carried no update data, and callers must check for it.
        return json == null ? null : new AppUpdate(json);
    }

    static final class Group {
        final long id;
        final String name;
        final List<Channel> channels = new ArrayList<>();

        Group(JSONObject json) {
            id = json.optLong("id");
            name = json.optString("name");
            JSONArray array = json.optJSONArray("channels");
            // The null check sits in the loop condition, so a group without "channels" keeps an
            // empty list.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Each channel keeps its group's name, so it can report the group without a back
                // reference.
                if (item != null) channels.add(new Channel(item, name));
            }
        }
    }

    /**
     * Each source is {id, url, height}. sources, sourceIds and the picture heights share one
     * index.
     */
    static final class Channel {
        final long id;
        final Integer number;
        final String name;
        final String groupName;
        final String type;
        final List<String> sources = new ArrayList<>();
        final List<Long> sourceIds = new ArrayList<>();
        private final List<Integer> sourceHeights = new ArrayList<>();

        Channel(JSONObject json, String groupName) {
            id = json.optLong("id");
            // isNull is true both when "number" is absent and when it is JSON null, so either case
            // gives null. Only a present value is read, with optInt.
            number = json.isNull("number") ? null : json.optInt("number");
            name = json.optString("name");
            this.groupName = groupName;
            type = json.optString("type");
            JSONArray array = json.optJSONArray("sources");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject source = array.optJSONObject(i);
                // The skip happens before any add, which keeps sources, sourceIds and
                // sourceHeights the same length.
                if (source == null) continue;
                sources.add(source.optString("url"));
                // A source without "id" gets 0L, and one without "height" gets 0 on the next line.
                sourceIds.add(source.optLong("id"));
                sourceHeights.add(source.optInt("height"));
            }
        }

        /**
         * Named by the picture height. Example: 1080 gives "1080P", 2160 "4K", 576 "576P", and an
         * unknown height "".
         */
        String sourceResolutionLabel(int index) {
            // An index outside the lists gives "" instead of throwing.
            if (index < 0 || index >= sourceHeights.size()) return "";
            int height = sourceHeights.get(index);
            // Every height from 2160 up, 4320 for instance, gives "4K".
            if (height >= 2160) return "4K";
            // Zero, the value of a missing height, and negative heights give "".
            return height > 0 ? height + "P" : "";
        }
    }

    /**
     * Every field falls back to false, 0 or "" when absent, so an update with an empty apkUrl or
     * sha256 can still come out as available.
     */
    static final class AppUpdate {
        final boolean available;
        final boolean required;
        final int latestVersionCode;
        final String latestVersionName;
        final String releaseNotes;
        final String apkUrl;
        final String sha256;

        AppUpdate(JSONObject json) {
            available = json.optBoolean("available");
            required = json.optBoolean("required");
            latestVersionCode = json.optInt("latestVersionCode");
            latestVersionName = json.optString("latestVersionName");
            releaseNotes = json.optString("releaseNotes");
            apkUrl = json.optString("apkUrl");
            sha256 = json.optString("sha256");
        }
    }
}
