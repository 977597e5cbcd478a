package com.alvorio.library;

import java.util.ArrayList;

/**
 * One page of a paged search: the items of the page and the number of records found in all.
 */
public class SearchBridgeBean<T> {
    public ArrayList<T> items = new ArrayList<>();
    public int recordCount = 0;
}
