package com.weldemex.cloud.core.entity;

import java.util.List;

/**
 * A cloud resource as the play API answers it: its type, the API version it is served with, and
 * the arguments that the player needs. Gson fills it from the response.
 */
public class PlayResource {
    public Type type;
    //接口版本
    public int version;
    public Args args;

    public Type getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public Args getArgs() {
        return args;
    }

    public enum Type {
        VIDEO, AUDIO, DOCUMENT, PPT
    }

    public static class Args {
        //播放列表地址
        public String playlist;
        public List<Subtitle> subtitles;
        //片头长度(秒)
        public int headLength;
        //长度(秒)
        public int length;
        public boolean preview;
        //文档页面地址
        public String webViewUrl;
        //切换播放列表的token
        public String followToken;
        public String playlistType;

        public String getPlaylist() {
            return playlist;
        }

        public List<Subtitle> getSubtitles() {
            return subtitles;
        }

        public int getHeadLength() {
            return headLength;
        }

        public int getLength() {
            return length;
        }

        public boolean isPreview() {
            return preview;
        }

        public String getWebViewUrl() {
            return webViewUrl;
        }

        public String getFollowToken() {
            return followToken;
        }

        public String getPlaylistType() {
            return playlistType;
        }
    }

    public static class Subtitle {
        public String name;
        public String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
