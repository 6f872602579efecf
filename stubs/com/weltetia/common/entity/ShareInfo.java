// Stand-in for the shop app's share data: what the share panel shares.
package com.weltetia.common.entity;

public class ShareInfo {
    public String url;
    public String title;
    public String desc;
    public String imageUrl;
    public String from;

    public ShareInfo(String url, String title, String desc, String imageUrl, String from) {
        this.url = url;
        this.title = title;
        this.desc = desc;
        this.imageUrl = imageUrl;
        this.from = from;
    }
}
