/*
 * Shows a list of Anime items as book-style cards with name, type and a Glide-loaded image. Every
 * tap on a card starts HolderActivity with the tapped item's fields as extras, and there is no
 * branching on item data. The caller's list is kept by reference, so the count and binds follow
 * it.
 */
package com.quatano.myapp.myapplication.adapters;

import android.content.Context;
import android.content.Intent;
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
import com.quatano.myapp.myapplication.activities.HolderActivity;
import com.quatano.myapp.myapplication.model.Anime;

import java.util.List;

public class RecyclerViewAdapterMore extends RecyclerView.Adapter<RecyclerViewAdapterMore.MyViewHolder> {

    private Context mContext;
    List<Anime> mData;
    RequestOptions option;
    private List<Anime> exampleListFull;


    public RecyclerViewAdapterMore(Context mContext, List<Anime> mData) {
        this.mContext = mContext;
        this.mData = mData;


        // One options object for all binds: images are center-cropped, and loading_shape shows
        // both while loading and on failure.
        option = new RequestOptions().centerCrop().placeholder(R.drawable.loading_shape).error(R.drawable.loading_shape);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout name cardveiw_item_book is used exactly as spelled; it must contain the ids
        // looked up in MyViewHolder.
        View view = LayoutInflater.from(mContext).inflate(R.layout.cardveiw_item_book, parent, false);

        final MyViewHolder viewHolder = new MyViewHolder(view);

        // Set once when the holder is created; the position is read at tap time, so a recycled
        // holder opens the item it currently shows.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HolderActivity.class);


                // Besides the keys the Ads adapter sends, this intent also carries anime_type.
                intent.putExtra("anime_name", mData.get(viewHolder.getAdapterPosition()).getName());
                intent.putExtra("anime_type", mData.get(viewHolder.getAdapterPosition()).getType());
                intent.putExtra("anime_categorie", mData.get(viewHolder.getAdapterPosition()).getCategorie());
                intent.putExtra("anime_svr1", mData.get(viewHolder.getAdapterPosition()).getSvr1());
                intent.putExtra("anime_svr2", mData.get(viewHolder.getAdapterPosition()).getSvr2());
                intent.putExtra("anime_like", mData.get(viewHolder.getAdapterPosition()).getLike());
                intent.putExtra("anime_img", mData.get(viewHolder.getAdapterPosition()).getImage_url());

                mContext.startActivity(intent);


            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.tv_name.setText(mData.get(position).getName());
        // The type text goes into the view with id title_id_top.
        holder.tv_type.setText(mData.get(position).getType());

        Glide.with(mContext).load(mData.get(position).getImage_url()).apply(option).into(holder.img_thumbnail);

    }

    @Override
    public int getItemCount() {
        // Follows the caller's list size; an empty list shows no cards.
        return mData.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView tv_name, tv_type;
        ImageView img_thumbnail;


        public MyViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.cardview_id);
            tv_name = (TextView) itemView.findViewById(R.id.book_title_id);
            // tv_type is bound to title_id_top, not a type-named id.
            tv_type = (TextView) itemView.findViewById(R.id.title_id_top);
            img_thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail_more);

        }
    }

}
