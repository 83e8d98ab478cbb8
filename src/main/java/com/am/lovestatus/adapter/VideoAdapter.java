/*
 * Feeds a RecyclerView with thumbnail cards and loads each image through Glide. The first
 * constructor attaches a scroll listener that calls onLoadMore when the last visible row comes
 * near the end. It then sets loading, so the listener stays silent until resetLoading is called.
 * getItemViewType picks a holder kind, onCreateViewHolder inflates it and onBindViewHolder fills
 * in its title and image. Card clicks go back through getItem to the ItemClickListener. Holders
 * size themselves from AppHelper's screen size, so AppHelper must be initialised before any rows
 * are created.
 */
package com.am.lovestatus.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.am.lovestatus.R;
import com.am.lovestatus.VideoListActivity;
import com.am.lovestatus.config.AppHelper;
import com.am.lovestatus.listener.ItemClickListener;
import com.am.lovestatus.listener.OnLoadMoreListener;
import com.am.lovestatus.model.Video;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * Works in one of two modes. In the first, it lists Video objects, and null entries show as
 * loading rows. In the second (the files constructor), it lists file paths or image URLs titled
 * by a prefix and position. Whenever files is non-empty it wins over videos in getItem, the item
 * count and binding.
 */
public class VideoAdapter extends RecyclerView.Adapter {

    /**
     * onCreateViewHolder checks only against itemType, so any other view type gets the loading
     * layout.
     */
    private final int itemType = 1;
    private final int loadingType = 0;
    /**
     * visibleThreshold is how many rows of look-ahead trigger paging. For example, with 20 items
     * and the last visible position at 15, 20 <= 15 + 5, so onLoadMore fires.
     */
    private int lastVisibleItem, totalItemCount, visibleThreshold = 5;
    private ArrayList<Object> videos = new ArrayList<>();
    private ArrayList<String> files =new ArrayList<>();
    private ItemClickListener videoClickListener;
    private Context context;
    private OnLoadMoreListener loadMoreListener;
    private RequestOptions requestOptions;
    /**
     * Starts false, is set true only by the scroll listener and is cleared only by resetLoading.
     * This stops repeated load requests while scroll events keep arriving.
     */
    private boolean loading;
    /**
     * Read only in files mode, where it titles each row.
     */
    private String titlePrefix="";

    /**
     * The RecyclerView must already have its layout manager set, because it is read here once. A
     * manager that isn't a LinearLayoutManager fails the cast.
     */
    public VideoAdapter(Context context, ArrayList<Object> videos, RecyclerView recyclerView){
        this.videos = videos;
        this.context = context;
        // The placeholder, error and fallback all use the same drawable in this mode.
        requestOptions = new RequestOptions()
                .placeholder(R.drawable.graphic)
                .error(R.drawable.graphic)
                .fallback(R.drawable.graphic);


        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Needs both a settled state (!loading) and the end within reach. The item count
                // includes any null loading rows already added.
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so a listener attached later gets
                    // no callback until resetLoading runs.
                    loading = true;
                }
            }
        });
    }

    /**
     * Files mode: videos stays the empty field list, so getItemViewType always reports itemType and
     * no loading row can appear.
     */
    public VideoAdapter(Context context, ArrayList<String> files,String titlePrefix){
        // Keeps the caller's list object itself, not a copy.
        this.files = files;
        this.titlePrefix=titlePrefix;

        this.context = context;
        // Here the placeholder and fallback differ from the error image.
        requestOptions = new RequestOptions()
                .placeholder(R.drawable.icon_main_bg)
                .error(R.drawable.graphic)
                .fallback(R.drawable.icon_main_bg);
    }


    /**
     * Resolves clicks with the same precedence as binding: files first, then videos.
     */
    private Object getItem(int position) {
        if(files.size()>0)
            return files.get(position);
        return videos.get(position);
    }

    // Item count
    @Override
    public int getItemCount() {
        // In videos mode the count includes null entries, so each loading row takes a position.
        if(files.size()>0)
            return files.size();
        return videos.size();
    }


    // Item id
    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when rows are inserted above it.
        return position;
    }

    // Binds the item at the given position to its holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;

            RequestBuilder<Drawable> loadImage;
            if(files.size() > 0){
                // Titles are numbered from 1. For example, prefix "Status" at position 0 shows
                // "Status 1".
                videoHolder.titleText.setText(titlePrefix+" " + (position + 1));
                loadImage = Glide.with(context).load(files.get(position));
            }else {
                Object ob = videos.get(position);
                if (ob instanceof Video) {
                    Video video = (Video) ob;
                    // Titles that name an .mp4 file are rewritten. Titles longer than 10
                    // characters keep their first 10, so "romantic_song.mp4" becomes "romantic_s".
                    // Shorter ones become "Mix Videos" plus a 1-based number, so "a.mp4" at
                    // position 2 becomes "Mix Videos3". The result is stored back into the Video.
                    if(video.getTitle()!=null && (video.getTitle().contains(".mp4") || video.getTitle().contains(".MP4"))){
                        video.setTitle(video.getTitle().length()>10?video.getTitle().substring(0,10):"Mix Videos"+(position+1));
                    }
                    videoHolder.titleText.setText(video.getTitle());
                    // Uses getSmallThumb (which itself falls back to thumb) when it is non-empty,
                    // and otherwise asks Glide to load the video URL.
                    loadImage = Glide.with(context).load(video.getSmallThumb() != null && video.getSmallThumb().length() > 0 ? video.getSmallThumb() : video.getUrl());
                } else {
                    // A non-null entry that isn't a Video gets no binding, so a recycled holder
                    // keeps its old title and image.
                    return;
                }
            }
            // Glide loads the chosen source into the thumbnail with center cropping, using the
            // request options chosen by the constructor.
            loadImage.apply(requestOptions.centerCrop()).into(videoHolder.thumbImage);
        } else {
            // Reached for null entries, which getItemViewType maps to loadingType.
            LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        this.loadMoreListener = onLoadMoreListener;
    }



    public void setOnVideoClickListener(ItemClickListener itemClickListener) {
        this.videoClickListener = itemClickListener;
    }

    // View type: a null entry is shown as the loading row
    @Override
    public int getItemViewType(int position) {
        // The size check stops files mode, where videos is empty, from indexing into it.
        return videos.size()>0 && videos.get(position)==null?loadingType:itemType;
    }

    // Creates the holder for the given view type
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType==itemType ?
                new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_video, parent, false)) :
                new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lode_more_progress, parent, false));
    }


    /**
     * Only taps on the card reach onClick; the thumbnail and title have no listeners of their own.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AppCompatImageView thumbImage, playIcon;
        AppCompatTextView titleText;
        CardView cardView ;
        private VideoViewHolder(View itemView) {
            super(itemView);
            thumbImage =itemView.findViewById(R.id.imgThumbVideo);
            playIcon =itemView.findViewById(R.id.imgPlay);
            titleText =itemView.findViewById(R.id.txtVideoName);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            cardView =itemView.findViewById(R.id.cardView);
            cardView.setOnClickListener(this);
            titleText.setTypeface(AppHelper.getInstance().getTypeface());
            // Inside VideoListActivity, the thumbnail height is screen width / 2.5, so 1080 px
            // gives 432. Elsewhere the card is fixed at screen height / 5 and width / 1.9, so 1920
            // x 1080 gives 384 x 568. These sizes are zero if AppHelper.init has not run.
            if (VideoAdapter.this.context instanceof VideoListActivity) {
                thumbImage.getLayoutParams().height = (int) (AppHelper.getInstance().getScreenWidth() / 2.5);
            } else {
                cardView.getLayoutParams().height = AppHelper.getInstance().getScreenHeight() / 5;
                cardView.getLayoutParams().width = (int) (AppHelper.getInstance().getScreenWidth() / 1.9);
            }
            playIcon.setVisibility(View.VISIBLE);

        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or a layout is
            // pending, so such taps are dropped.
            int position = getAdapterPosition();
            if (videoClickListener!=null && position != RecyclerView.NO_POSITION)
                videoClickListener.onItemClick(getItem(position), position);
        }
    }


    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        LinearLayout progressLayout;
        ProgressBar progressBar;
        LoadingViewHolder(View itemView){
            super(itemView);
            progressBar =itemView.findViewById(R.id.progressBar);
            progressLayout =itemView.findViewById(R.id.llProgress);
            // Inside VideoListActivity the spinner area is a square with a side of screen width /
            // 2.5.
            if (VideoAdapter.this.context instanceof VideoListActivity) {
                progressLayout.getLayoutParams().height = (int) (AppHelper.getInstance().getScreenWidth() / 2.5);
                progressLayout.getLayoutParams().width = (int) (AppHelper.getInstance().getScreenWidth() / 2.5);
            }

        }
    }

    /**
     * Callers must call this after the next page arrives, or onLoadMore never fires again.
     */
    public void resetLoading() {
        loading = false;
    }

}
