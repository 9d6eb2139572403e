/*
 * Blog web screen titled from "Menu.Blog" that loads the given URL with header names and values
 * paired by index.
 */
package ch.nth.cityhighlights.fragments;

import java.util.ArrayList;

public class BlogFragment extends PlainTitleFragment {
    public BlogFragment() {
        super("Menu.Blog");
    }

    public static BlogFragment newInstance(String url, ArrayList<String> headerKeys, ArrayList<String> headerValues) {
        return web(new BlogFragment(), url, headerKeys, headerValues);
    }
}
