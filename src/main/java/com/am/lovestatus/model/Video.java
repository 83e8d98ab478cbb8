/*
 * A Gson-mapped video entry whose JSON keys are set by @SerializedName; note that "thum" and
 * "thumb" fill two separate fields. It is Serializable, so it can travel in Intents and Bundles.
 * The adapter renames its title in place.
 */
package com.am.lovestatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Video implements Serializable{

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("thum")
    @Expose
    private String smallThumb;

    @SerializedName("thumb")
    @Expose
    private String thumb;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("next")
    @Expose
    private String nextPage = null;

    /**
     * The field initialisers run through the implicit no-arg constructor, so error stays false and
     * nextPage stays null when the key is absent.
     */
    @SerializedName("error")
    @Expose
    private boolean error = false;

    public boolean isError() {
        return error;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * "thum" wins whenever it is non-null, even if empty; "thumb" is used only when "thum" is
     * missing.
     */
    public String getSmallThumb() {
        if (smallThumb == null && thumb != null)
            return thumb;
        return smallThumb;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getNextPage() {
        return nextPage;
    }
}
