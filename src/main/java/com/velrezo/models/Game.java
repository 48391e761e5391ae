/*
 * Plain data holder for one game entry, with public fields set directly.
 */
package com.velrezo.models;

public class Game {
    public String id;
    public String name;
    public String image;
    public String type;
    public int orientation;
    public String link;
}
