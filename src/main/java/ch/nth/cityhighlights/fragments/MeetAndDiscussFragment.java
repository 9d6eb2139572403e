/*
 * Web screen titled from "Menu.MeetAndDiscuss" that loads the given URL, with request headers
 * built by pairing headerKeys and headerValues index by index.
 */
package ch.nth.cityhighlights.fragments;

import java.util.ArrayList;

public class MeetAndDiscussFragment extends PlainTitleFragment {
    public MeetAndDiscussFragment() {
        super("Menu.MeetAndDiscuss");
    }

    public static MeetAndDiscussFragment newInstance(String url, ArrayList<String> headerKeys, ArrayList<String> headerValues) {
        return web(new MeetAndDiscussFragment(), url, headerKeys, headerValues);
    }
}
