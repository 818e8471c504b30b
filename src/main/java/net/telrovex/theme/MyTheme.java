package net.telrovex.theme;

/**
 * One entry of the theme spinner: the theme id as saved in the settings and its primary colour.
 */
public class MyTheme {

    private String id;
    private int primaryColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }
}
