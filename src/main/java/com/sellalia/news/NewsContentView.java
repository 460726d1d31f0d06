/*
 * Receives the text of one news item from a detail reply.
 */
package com.sellalia.news;

public interface NewsContentView {

    void showContent(String content);
}
