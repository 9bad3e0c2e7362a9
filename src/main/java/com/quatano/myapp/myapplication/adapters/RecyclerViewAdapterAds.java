/*
 * Shows a list of Anime items as ad cards, each with its buname text and an image loaded through
 * Glide. The adapter keeps the caller's list, not a copy, so the item count and each bind follow
 * that list. A tap reads the tapped item's methodenumber when the tap happens: 1 starts
 * HolderAdsActivity with the item's fields as extras, and 2 opens the item's svr2 address with
 * ACTION_VIEW.
 */
package com.quatano.myapp.myapplication.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quatano.myapp.myapplication.R;
import com.quatano.myapp.myapplication.activities.HolderAdsActivity;
import com.quatano.myapp.myapplication.model.Anime;

import java.util.List;

public class RecyclerViewAdapterAds extends RecyclerView.Adapter<RecyclerViewAdapterAds.MyViewHolder> {

    private Context mContext;
    List<Anime> mData;
    RequestOptions option;
    private List<Anime> exampleListFull;
    /**
     * Holds the parsed methodenumber of the most recently tapped card and is shared by every
     * holder of this adapter.
     */
    private Integer methodeNumber;


    public RecyclerViewAdapterAds(Context mContext, List<Anime> mData) {
        this.mContext = mContext;
        this.mData = mData;

        // Built once and reused by every bind. The same drawable serves as placeholder and error
        // image, so a failed load looks the same as one still loading.
        option = new RequestOptions().centerCrop().placeholder(R.drawable.loading_shape).error(R.drawable.loading_shape);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.cardview_item_ads, parent, false);

        final MyViewHolder viewHolder = new MyViewHolder(view);

        // The listener is set once per holder, not per bind, so it looks up the item by
        // getAdapterPosition at tap time and follows the holder as it is recycled.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 1 opens the detail screen, 2 opens svr2 in a browser
                methodeNumber = Integer.parseInt(mData.get(viewHolder.getAdapterPosition()).getMethodenumber());

                // Any other number does nothing; a null or non-numeric methodenumber makes
                // parseInt throw NumberFormatException before this point.
                if ( methodeNumber == 1 ) {
                    Intent intent = new Intent(mContext, HolderAdsActivity.class);

                    // These extra keys are what the detail screen receives; unlike the More
                    // adapter, no anime_type extra is sent.
                    intent.putExtra("anime_name", mData.get(viewHolder.getAdapterPosition()).getName());
                    intent.putExtra("anime_categorie", mData.get(viewHolder.getAdapterPosition()).getCategorie());
                    intent.putExtra("anime_svr1", mData.get(viewHolder.getAdapterPosition()).getSvr1());
                    intent.putExtra("anime_svr2", mData.get(viewHolder.getAdapterPosition()).getSvr2());
                    intent.putExtra("anime_like", mData.get(viewHolder.getAdapterPosition()).getLike());
                    intent.putExtra("anime_img", mData.get(viewHolder.getAdapterPosition()).getImage_url());

                    mContext.startActivity(intent);
                }
                else if ( methodeNumber == 2 ){

                    String website = mData.get(viewHolder.getAdapterPosition()).getSvr2();

                    // Uri.parse does not check the string; if no installed app handles the
                    // resulting intent, startActivity throws ActivityNotFoundException.
                    Intent openWebPage = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                    mContext.startActivity(openWebPage);

                }



            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // The card text is the buname field, not the name.
        holder.bu_name.setText(mData.get(position).getBuname());

        Glide.with(mContext).load(mData.get(position).getImage_url()).apply(option).into(holder.img_thumbnail);

    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list on each call, so changes to that list need the
        // matching notify calls to stay in step.
        return mData.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView bu_name, tv_rating;
        ImageView img_thumbnail;
        String methodenumber;

        public MyViewHolder(View itemView) {
            super(itemView);

            // These ids must exist in cardview_item_ads; otherwise findViewById returns null and
            // setting the click listener fails.
            cardView = (CardView) itemView.findViewById(R.id.cardview_id);
            bu_name = (TextView) itemView.findViewById(R.id.buname_ads);
            img_thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail_more);

        }
    }

}
