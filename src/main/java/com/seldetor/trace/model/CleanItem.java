package com.seldetor.trace.model;

import java.util.ArrayList;

/**
 * A row of the clean list: a group (one kind of junk with the paths found for it) or, when
 * expanded, one of the group's files.
 */
public class CleanItem {

    public int type;

    public String title;

    public String subTitle;

    public long size;

    public boolean selected;

    public boolean group = true;

    public boolean expand;

    /**
     * The group row's adapter position; a file row carries its group's.
     */
    public int pos;

    public ArrayList<String> paths = new ArrayList<>();

    /**
     * The file of a file row.
     */
    public String path;
}
