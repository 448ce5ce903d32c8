/*
 * Searches the text of one page for a keyword on a background thread and hands the result to an
 * observer when done. doInBackground decrypts the page's cached XML through FileCache and has
 * TextXMLParser pull out the page text. It then runs two case-insensitive literal searches: one
 * builds display snippets with each hit coloured, the other records the 1-based character
 * positions of every matched character. onPostExecute passes the resulting Text to the observer. A
 * static counter shared by all instances tracks tasks that have started but not yet posted, and
 * isAvailable reads it.
 */
package com.bravano.vvportal.viewer.push.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.bravano.vvportal.viewer.push.entity.SearchListItem;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.parser.TextXMLParser;
import com.bravano.vvportal.viewer.push.task.AsyncTask;
import com.bravano.vvportal.viewer.push.util.FileCache;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchTask extends AsyncTask<Context, Void, Text> {
    private static final int MAX_TASK_NUMBER = 0;
    /**
     * Raised on entry to doInBackground and lowered in onPostExecute, across all instances.
     */
    private static final AtomicInteger mActiveTaskNumber = new AtomicInteger();
    private String mCacheFilePath;
    private String mSearchWord;
    private int mPageNo;
    /**
     * Set at the start of doInBackground and cleared after the observer runs; SearchListManager
     * reads it through isTask before starting a search.
     */
    private boolean isTask;
    private SearchTaskObserver mSearchTaskObserver;
    private Text text;

    public SearchTask(String cacheFilePath, String searchWord, int pageNo, SearchTaskObserver searchTaskObserver) {
        this.mCacheFilePath = cacheFilePath;
        this.mSearchWord = searchWord;
        this.mPageNo = pageNo;
        this.mSearchTaskObserver = searchTaskObserver;
    }

    public static Boolean isAvailable() {
        // True only when no task is in flight; with two tasks running the count is 2 and this
        // returns false.
        return mActiveTaskNumber.get() <= 0 ? true : false;
    }

    @Override
    protected Text doInBackground(Context... ctx) {
        isTask = true;
        mActiveTaskNumber.incrementAndGet();
        InputStream inputStream = FileCache.decryptXml(new File(mCacheFilePath));
        TextXMLParser textParser = new TextXMLParser();
        String content = textParser.getPageContent(inputStream);
        text = new Text();
        ArrayList<Integer> sites = new ArrayList<Integer>();
        // Empty or null page text still yields a Text, with no results, no sites and no page
        // number set, and the observer still receives it.
        if (content != null && !content.equals("")) {
            ArrayList<SearchListItem> results = getSearchResult(mPageNo, mSearchWord, content);
            setKeywordSites(sites, mSearchWord, content);
            text.setSearchResults(results);
            text.setSearchSites(sites);
            text.setPageNo(mPageNo);
        }
        return text;
    }

    private void setKeywordSites(ArrayList<Integer> sites, String keyword, String content) {
        sites.addAll(getKeywordSite(keyword, content));
    }

    @SuppressLint("UseSparseArrays")
    private ArrayList<SearchListItem> getSearchResult(int pageNo, String keyword, String content) {
        String quotedKeyword = Pattern.quote(keyword);
        // Up to five characters of any kind, newlines included, on each side form the snippet; in
        // "the black cat sat down" the keyword "cat" gives "lack cat sat ". Matches cannot overlap
        // and the prefix is greedy, so two nearby hits such as "cat cat" land in one snippet, and
        // the inner loop highlights both.
        String patternString = "[\\s\\S]{0,5}" + quotedKeyword + "[\\s\\S]{0,5}";
        // Without UNICODE_CASE this ignores case only for ASCII letters.
        Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);
        ArrayList<SearchListItem> results = new ArrayList<SearchListItem>();
        while (matcher.find()) {
            SearchListItem item = new SearchListItem();
            item.setPageNo(pageNo);
            int strStartIdx = matcher.start();
            ArrayList<Integer> list = new ArrayList<Integer>();
            String strValue = matcher.group();

            // Searched again inside the snippet so that every hit in it is coloured, not just the
            // one the outer match was built around.
            Pattern highLitePattern = Pattern.compile(quotedKeyword, Pattern.CASE_INSENSITIVE);
            Matcher highLiteMatcher = highLitePattern.matcher(strValue);
            int keyLength = keyword.length();
            SpannableStringBuilder style = new SpannableStringBuilder(strValue);
            while (highLiteMatcher.find()) {
                int highLiteStartIdx = highLiteMatcher.start();
                // keyword.length() equals the hit length because the pattern is the quoted keyword
                // itself.
                style.setSpan(new ForegroundColorSpan(Color.rgb(80, 160, 255)), highLiteStartIdx, highLiteStartIdx + keyLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Maps the hit back to its offset in the page text and stores 1-based positions; a
                // snippet starting at 5 with the hit 5 chars into it and a 3-letter keyword gives
                // 11, 12 and 13.
                int textStartPosition = strStartIdx + highLiteStartIdx;
                for (int i = 0; i < keyLength; i++) {
                    list.add(textStartPosition + i + 1);
                }
            }
            item.setItem(style);
            item.setSelectIndexArray(list);
            results.add(item);
        }
        return results;
    }

    /**
     * Same 1-based numbering as the snippet lists, but over the whole page. Hits do not overlap,
     * so "aaa" with keyword "aa" yields only 1 and 2, because find resumes after the first match.
     */
    private ArrayList<Integer> getKeywordSite(String keyword, String content) {
        Pattern p = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(content);
        ArrayList<Integer> sites = new ArrayList<Integer>();
        while (m.find()) {
            int key = m.start();
            for (int i = 0; i < keyword.length(); i++) {
                sites.add(key + i + 1);
            }
        }
        return sites;
    }

    @Override
    protected void onPostExecute(Text text) {
        // Lowered before notifying, so isAvailable already counts this task as finished when the
        // observer runs.
        mActiveTaskNumber.decrementAndGet();
        if (mSearchTaskObserver != null) {
            mSearchTaskObserver.oneSearchTaskEnd(text, mSearchWord);
        }
        // Cleared only after notifying, so isTask still returns true inside oneSearchTaskEnd.
        isTask = false;
    }

    public boolean isTask() {
        return isTask;
    }

    public interface SearchTaskObserver {
        /**
         * Called from onPostExecute with the page's Text and the keyword that task searched for.
         */
        void oneSearchTaskEnd(Text text, String searchWord);
    }
}
