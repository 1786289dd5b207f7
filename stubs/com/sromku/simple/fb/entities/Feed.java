/*
 * Stand-in for the Simple Facebook library: a feed post.
 */
package com.sromku.simple.fb.entities;

/**
 * Holds name and link, which this stub's publish ignores.
 */
public class Feed {
    String name, link;

    public static class Builder {
        private final Feed feed = new Feed();

        public Builder setName(String name) {
            feed.name = name;
            return this;
        }

        public Builder setLink(String link) {
            feed.link = link;
            return this;
        }

        public Feed build() {
            return feed;
        }
    }
}
