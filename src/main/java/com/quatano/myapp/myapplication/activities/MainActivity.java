/*
 * Builds the launcher screen from the bundled anime.json asset. onCreate reads the file as UTF-8
 * text and parses its "anime" and "ads" arrays into Anime lists with parseAnime. It hands the
 * first list to a two-column grid and the second to a horizontal row. A read or parse failure is
 * only logged, so the screen still opens with whatever lists were set by then.
 */
package com.quatano.myapp.myapplication.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.quatano.myapp.myapplication.R;
import com.quatano.myapp.myapplication.adapters.RecyclerViewAdapterAds;
import com.quatano.myapp.myapplication.adapters.RecyclerViewAdapterMore;
import com.quatano.myapp.myapplication.model.Anime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Both lists start empty, so the adapters get an empty list rather than null when anime.json
     * cannot be read.
     */
    private List<Anime> lstAnime = new ArrayList<>();
    private List<Anime> lstAds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            JSONObject data = new JSONObject(readAsset("anime.json"));
            lstAnime = parseAnime(data.getJSONArray("anime"));
            // If "anime" parses but "ads" fails, lstAnime keeps its parsed entries and only lstAds
            // stays empty.
            lstAds = parseAnime(data.getJSONArray("ads"));
        } catch (IOException | JSONException e) {
            Log.e("MainActivity", "Cannot read anime.json", e);
        }

        RecyclerView recyclerViewMore = (RecyclerView) findViewById(R.id.recyclerview_more);
        recyclerViewMore.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerViewMore.setAdapter(new RecyclerViewAdapterMore(this, lstAnime));

        RecyclerView recyclerViewAds = (RecyclerView) findViewById(R.id.recyclerview_ads);
        recyclerViewAds.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewAds.setAdapter(new RecyclerViewAdapterAds(this, lstAds));
    }

    private String readAsset(String name) throws IOException {
        InputStream in = getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once, after all bytes are collected, keeps multi-byte UTF-8 characters that
            // straddle a 4096-byte chunk boundary intact.
            return out.toString("UTF-8");
        } finally {
            // Closed in finally, so a failed read still releases the asset stream.
            in.close();
        }
    }

    private static List<Anime> parseAnime(JSONArray array) throws JSONException {
        List<Anime> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            Anime anime = new Anime();
            // optString gives an empty string for a missing key, so incomplete entries still
            // become Anime objects; getJSONObject above throws if an element is not an object,
            // which aborts the whole array.
            anime.setName(jsonObject.optString("name"));
            anime.setType(jsonObject.optString("type"));
            // This key is capitalized as "Categorie" in the JSON, unlike the other keys.
            anime.setCategorie(jsonObject.optString("Categorie"));
            anime.setSvr1(jsonObject.optString("svr1"));
            anime.setSvr2(jsonObject.optString("svr2"));
            anime.setLike(jsonObject.optString("like"));
            anime.setImage_url(jsonObject.optString("image_url"));
            anime.setBuname(jsonObject.optString("buname"));
            anime.setMethodenumber(jsonObject.optString("methodenumber"));
            list.add(anime);
        }
        return list;
    }
}
