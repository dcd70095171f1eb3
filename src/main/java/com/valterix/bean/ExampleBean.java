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

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleEN() {
        return titleEN;
    }

    public void setTitleEN(String titleEN) {
        this.titleEN = titleEN;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getArticle() {
        return article;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }
}
