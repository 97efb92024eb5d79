/*
 * Holds the rich-push payload that Gson fills from JSON by field name, with setters that return
 * the model so calls can be chained when building one in code. The predicates classify the payload
 * by which image fields are non-empty, and createNotification uses them to choose a display style.
 */
package com.fendetro.android.kinoanotificationmanager;

public class FendetroNotificationModel {

    /**
     * Empty defaults mean fields absent from the JSON read as empty, which every predicate treats
     * as not set.
     */
    private String title = "";
    private String text = "";
    private String image = "";
    private String expandableImage = "";
    private String bannerImage = "";
    private String icon = "";
    /**
     * Used by createNotification both as a channel id and as a sound lookup key.
     */
    private String sound = "";

    public String getTitle() { return this.title; }
    public FendetroNotificationModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getText() { return this.text; }
    public FendetroNotificationModel setText(String text) {
        this.text = text;
        return this;
    }

    public String getImage() { return this.image; }
    public FendetroNotificationModel setImage(String image) {
        this.image = image;
        return this;
    }

    public String getExpandableImage() { return this.expandableImage; }
    public FendetroNotificationModel setExpandableImage(String expandableImage) {
        this.expandableImage = expandableImage;
        return this;
    }

    public String getBannerImage() { return this.bannerImage; }
    public FendetroNotificationModel setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
        return this;
    }

    public String getIcon() { return this.icon; }
    public FendetroNotificationModel setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public String getSound() { return this.sound; }
    public FendetroNotificationModel setSound(String sound) {
        this.sound = sound;
        return this;
    }

    public boolean IsBannerNotification() {
        return this.bannerImage != null && !this.bannerImage.isEmpty();
    }

    public boolean IsExpandableNotification() {
        return this.expandableImage != null && !this.expandableImage.isEmpty();
    }

    /**
     * True only when no banner or expandable image is set. The other two predicates can both be
     * true at once, and createNotification then gives the banner priority.
     */
    public boolean IsRegularNotification() {
        return !this.IsBannerNotification() && !this.IsExpandableNotification();
    }
}
