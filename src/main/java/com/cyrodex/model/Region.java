/*
 * Pairs a region id with its display name. toString returns the name for list widgets, and getId
 * returns the id.
 */
package com.cyrodex.model;

public class Region {

    public Region(String id, String title){
        Identifier=id;
        Description=title;
    }
    public String Identifier=null;
    public String Description=null;
    public String toString(){
        return Description;
    }
    public String getId(){
        return Identifier;
    }
}
