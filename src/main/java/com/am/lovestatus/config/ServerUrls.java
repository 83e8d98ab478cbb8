/*
 * Builds endpoint URLs as fixed strings; getBaseUrl rewrites its static field with the same value
 * on every call.
 */
package com.am.lovestatus.config;

public class ServerUrls {

    public static final class Endpoints {
        private static String baseUrl;

        private static String getBaseUrl(){
            baseUrl = "http://www.status-api.example/videostatus/";
            return baseUrl;
        }

        public static String getLoveStatusUrl(){
            return getBaseUrl()+"love_status.php";
        }

        public static String getVideosUrl(){
            return "http://apps.video-api.example/VideoStatus/videos.php";
        }
    }
}
