/*
 * Holds one entry's five strings behind getters only; the fields are package-private and have no
 * setters, so they are set by field access from inside the package or by reflection.
 */
package com.valterix.bean;

/**
 * One tutorial entry of list.json: Chinese and English titles, background picture, article page
 * (relative to the html folder) and display ("no" hides it from the lists).
 */
public class ExampleBean {
    String title;
    String titleEN;
    String background;
    String article;
    String display;

    public String getTitle() {
        return title;
    }

    public String getTitleEN() {
        return titleEN;
    }

    public String getBackground() {
        return background;
    }

    public String getArticle() {
        return article;
    }

    public String getDisplay() {
        return display;
    }
}
