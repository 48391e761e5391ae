/*
 * Plain data holder whose four fields are public and set directly.
 */
package com.velrezo.models;

public class Request {
    public String type;
    public String request;
    public String replace;
    public boolean intercept;

}
