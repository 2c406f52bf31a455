package model;

import java.util.ArrayList;

/** One page of the people list (mutable: the list adapter adds to it). */
public class PeopleResponse {
    /**
     * Starts empty and is never null, so adding needs no null check.
     */
    public ArrayList<PersonItem> people = new ArrayList<PersonItem>();
}
