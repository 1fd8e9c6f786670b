/*
 * Plain holder for one selectable list entry: id, label, checked state.
 */
package com.seldetor.trace.model;

public class CheckItem {

    public int id;

    public String text;

    public boolean check;
}
