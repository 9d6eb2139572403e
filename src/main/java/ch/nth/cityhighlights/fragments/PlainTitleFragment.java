/*
 * Base for simple screens titled from a localization key. onCreateView picks one of two layouts: a
 * web view when the arguments carry a "url", otherwise a title view above a list. After the
 * activity is created, the base first sets the action bar title through loadViewTitles and then
 * fills the list from the subclass's rows(). Tap handling is a no-op unless overridden.
 */
package ch.nth.cityhighlights.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseFragment;
import ch.nth.cityhighlights.util.PlistParser;

// A screen with its localized title and, for list screens, a list of rows; with a "url" argument a web view.
public abstract class PlainTitleFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private final String mTitleKey;
    private TextView mTitle;
    private ListView mList;
    /**
     * A subclass sets this before onActivityCreated to show its own heading in the title view
     * instead of the localized title.
     */
    String mHeading;

    protected PlainTitleFragment(String titleKey) {
        mTitleKey = titleKey;
    }

    /**
     * Flags back-stack removal and returns the same instance, so factories can chain it.
     */
    protected static <T extends PlainTitleFragment> T root(T fragment) {
        fragment.backstackRemove();
        return fragment;
    }

    /**
     * keys and values are parallel lists: the i-th key is sent with the i-th value.
     */
    static <T extends PlainTitleFragment> T web(T fragment, String url, ArrayList<String> keys, ArrayList<String> values) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putStringArrayList("header.keys", keys);
        args.putStringArrayList("header.values", values);
        fragment.setArguments(args);
        return root(fragment);
    }

    static String text(Context context, String key) {
        return PlistParser.getStringProperty(LocalizationLoader.getInstance(context).getLocalizations(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && args.containsKey("url")) {
            WebView web = new WebView(getActivity());
            // A plain WebViewClient keeps followed links inside this view instead of handing them
            // to another app.
            web.setWebViewClient(new WebViewClient());
            Map<String, String> headers = new HashMap<String, String>();
            List<String> keys = args.getStringArrayList("header.keys"), values = args.getStringArrayList("header.values");
            // The loop runs over keys, so values needs at least as many entries as keys.
            for (int i = 0; i < keys.size(); i++)
                headers.put(keys.get(i), values.get(i));
            web.loadUrl(args.getString("url"), headers);
            return web;
        }
        View view = inflater.inflate(R.layout.fragment_plain_list, container, false);
        mTitle = (TextView) view.findViewById(R.id.textView_plain_title);
        mList = (ListView) view.findViewById(R.id.listView_plain);
        mList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // super.onActivityCreated has already run loadViewTitles at this point. The null check
        // keeps the list untouched for web screens, which never set mList, and for screens without
        // rows.
        List<String> rows = rows();
        if (rows != null)
            mList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    List<String> rows() {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void loadViewTitles() {
        String title = text(getActivity(), mTitleKey);
        createCustomActionBar(title, false);
        // mTitle is null in web mode, so only the action bar gets the title there.
        if (mTitle != null)
            setTitleToView(mTitle, mHeading != null ? mHeading : title);
    }
}
