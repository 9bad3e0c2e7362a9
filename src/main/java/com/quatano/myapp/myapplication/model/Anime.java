/*
 * Holds one catalogue entry as nine string fields, read by the adapters through getters and copied
 * field by field into intent extras. Values that act as numbers, like and methodenumber, are kept
 * as strings; the Ads adapter parses methodenumber as an int when a card is tapped. The empty
 * constructor allows building an entry first and filling it with setters.
 */
package com.quatano.myapp.myapplication.model;

public class Anime {

    private String name;
    private String type;
    /**
     * This field name is capitalised, so the constructor and setter assign it without this, since
     * there is no parameter with that name.
     */
    private String Categorie;
    private String svr1;
    private String svr2;
    private String like;
    private String image_url;
    private String buname;
    /**
     * The Ads adapter parses this with Integer.parseInt and branches on 1 or 2, so it must hold a
     * decimal integer string.
     */
    private String methodenumber;

    /**
     * Leaves every field null; getters return null until the matching setter is called.
     */
    public Anime() {

    }

    /**
     * All nine parameters are strings, so the compiler cannot catch arguments passed in the wrong
     * order.
     */
    public Anime(String name, String type, String categorie, String svr1, String svr2, String like, String image_url, String buname, String methodenumber) {
        this.name = name;
        this.type = type;
        Categorie = categorie;
        this.svr1 = svr1;
        this.svr2 = svr2;
        this.like = like;
        this.image_url = image_url;
        this.buname = buname;
        this.methodenumber = methodenumber;
    }

    //Setter & Getter

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCategorie() {
        return Categorie;
    }

    public String getSvr1() {
        return svr1;
    }

    public String getSvr2() {
        return svr2;
    }

    public String getLike() {
        return like;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getBuname() {
        return buname;
    }

    public String getMethodenumber() {
        return methodenumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCategorie(String categorie) {
        Categorie = categorie;
    }

    public void setSvr1(String svr1) {
        this.svr1 = svr1;
    }

    public void setSvr2(String svr2) {
        this.svr2 = svr2;
    }

    public void setLike(String like) {
        this.like = like;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setBuname(String buname) {
        this.buname = buname;
    }

    public void setMethodenumber(String methodenumber) {
        this.methodenumber = methodenumber;
    }
}
