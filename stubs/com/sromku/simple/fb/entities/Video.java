/*
 * Stand-in for the Simple Facebook library: a video post.
 */
package com.sromku.simple.fb.entities;

import java.io.File;

/**
 * Stores what is set; this stub's publish ignores it all, uploading nothing.
 */
public class Video {
    File file;
    String description, name;
    Privacy privacy;

    public static class Builder {
        private final Video video = new Video();

        public Builder setVideo(File file) {
            video.file = file;
            return this;
        }

        public Builder setDescription(String description) {
            video.description = description;
            return this;
        }

        public Builder setName(String name) {
            video.name = name;
            return this;
        }

        public Builder setPrivacy(Privacy privacy) {
            video.privacy = privacy;
            return this;
        }

        public Video build() {
            return video;
        }
    }
}
