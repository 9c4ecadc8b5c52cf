package com.alranix.quqibg.model;

/**
 * What the page asks to share: a web page with its title, description and thumb. isTimeLine picks
 * the WeChat timeline instead of a friend.
 */
public class ShareConfig {
    public String url;
    public String title;
    public String description;
    public String thumbUrl;
    public boolean isTimeLine;
}
