/*
 * Robolectric tests of the app's screens against the bundled anime.json. They launch MainActivity,
 * read and click cards in its two lists, and check the intents those clicks start. They also drive
 * HolderActivity with a hand-made intent to check its labels, and check that each server button
 * plays the URL returned by Peer5Sdk.getPeer5StreamUrl.
 */
package com.quatano.myapp.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.quatano.myapp.myapplication.activities.HolderActivity;
import com.quatano.myapp.myapplication.activities.HolderAdsActivity;
import com.quatano.myapp.myapplication.activities.MainActivity;
import com.quatano.myapp.myapplication.adapters.RecyclerViewAdapterAds;
import com.quatano.myapp.myapplication.model.Anime;
import com.soltetia.sdk.Peer5Sdk;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * These must match the svr1 and svr2 values of the first "anime" entry in anime.json, because
     * the card test compares that entry's intent extras against them.
     */
    private static final String SVR1 = "https://stream.example.com/naruto/ep1/index.m3u8";
    private static final String SVR2 = "https://mirror.example.org/naruto/ep1/index.m3u8";

    private static MainActivity launch() {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // parsed the file and set both adapters.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View card(MainActivity activity, int list, int position) {
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(list);
        // Without a window the RecyclerView has no size, so it is measured and laid out by hand at
        // 1000 by 2000; otherwise no view holders are bound and findViewHolderForAdapterPosition
        // returns null.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1000, 2000);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsBothListsFromTheBundledFile() {
        MainActivity activity = launch();
        View anime = card(activity, R.id.recyclerview_more, 1);
        assertEquals("One Piece", text(anime, R.id.book_title_id));
        assertEquals("TV", text(anime, R.id.title_id_top));
        // Position 1 is the second entry of the "anime" array, and the count of 3 pins how many
        // entries the file holds.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recyclerview_more)).getAdapter().getItemCount());
        assertEquals("Watch the trailer", text(card(activity, R.id.recyclerview_ads, 1), R.id.buname_ads));
    }

    @Test
    public void animeCardOpensTheDetailScreenWithItsExtras() {
        MainActivity activity = launch();
        card(activity, R.id.recyclerview_more, 0).findViewById(R.id.cardview_id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HolderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Naruto", intent.getStringExtra("anime_name"));
        assertEquals("TV", intent.getStringExtra("anime_type"));
        assertEquals("Action, Adventure", intent.getStringExtra("anime_categorie"));
        assertEquals(SVR1, intent.getStringExtra("anime_svr1"));
        assertEquals(SVR2, intent.getStringExtra("anime_svr2"));
        assertEquals("8.3", intent.getStringExtra("anime_like"));
        assertEquals("https://img.example.com/naruto.jpg", intent.getStringExtra("anime_img"));
    }

    @Test
    public void adsCardsFollowTheirMethodNumber() {
        MainActivity activity = launch();
        // The first ad card starts HolderAdsActivity, and the second opens its stream URL with
        // ACTION_VIEW. An ad whose methodenumber is "3" starts nothing, which the final assertNull
        // checks.
        card(activity, R.id.recyclerview_ads, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HolderAdsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Attack on Titan", intent.getStringExtra("anime_name"));

        card(activity, R.id.recyclerview_ads, 1).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://mirror.example.org/demon-slayer/trailer/index.m3u8", intent.getDataString());

        // A bare Anime with only methodenumber set is enough for that case, so the adapter is
        // swapped for a one-item list.
        Anime other = new Anime();
        other.setMethodenumber("3");
        ((RecyclerView) activity.findViewById(R.id.recyclerview_ads))
                .setAdapter(new RecyclerViewAdapterAds(activity, Collections.singletonList(other)));
        card(activity, R.id.recyclerview_ads, 0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void detailScreenShowsItsExtrasAndPlaysEachServerThroughTheProxy() {
        Intent intent = new Intent()
                .putExtra("anime_name", "Naruto").putExtra("anime_type", "TV")
                .putExtra("anime_categorie", "Action").putExtra("anime_like", "8.3")
                .putExtra("anime_svr1", SVR1).putExtra("anime_svr2", SVR2);
        HolderActivity activity = Robolectric.buildActivity(HolderActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals("Naruto", text(root, R.id.aa_anime_name));
        assertEquals("TV", text(root, R.id.aa_type));
        assertEquals("Action", text(root, R.id.aa_categorie));
        assertEquals("8.3", text(root, R.id.aa_like));

        // The expected URI comes from the same getPeer5StreamUrl call, so the test checks the
        // routing without depending on a port.
        VideoView video = (VideoView) activity.findViewById(R.id.aa_video);
        activity.findViewById(R.id.aa_svr1).performClick();
        assertEquals(Peer5Sdk.getPeer5StreamUrl(SVR1), shadowOf(video).getVideoURIString());
        activity.findViewById(R.id.aa_svr2).performClick();
        assertEquals(Peer5Sdk.getPeer5StreamUrl(SVR2), shadowOf(video).getVideoURIString());
    }
}
