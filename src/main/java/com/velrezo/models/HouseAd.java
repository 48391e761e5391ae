/*
 * Plain data holder pairing an ad image with its link.
 */
package com.velrezo.models;

public class HouseAd {
    public String image;
    public String link;
}
