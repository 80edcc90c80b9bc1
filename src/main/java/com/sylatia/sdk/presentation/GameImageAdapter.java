/*
 * RecyclerView adapter that shows one full-size ImageView per string in the list and asks Glide to
 * load that string into it when the view is bound. The list is kept as given, so its size is the
 * page count, and later changes appear only after the adapter is notified.
 */
package com.sylatia.sdk.presentation;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import java.util.List;

/** A page per image, loaded by Glide. */
public class GameImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RequestManager requestManager;
    private final List<String> imageList;

    public GameImageAdapter(RequestManager requestManager, List<String> imageList) {
        this.requestManager = requestManager;
        this.imageList = imageList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Anonymous subclass, because ViewHolder is abstract and no extra fields are needed.
        return new RecyclerView.ViewHolder(imageView) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Glide tags the view with its request and clears the earlier request when a recycled view
        // is bound again.
        requestManager.load(imageList.get(position)).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }
}
