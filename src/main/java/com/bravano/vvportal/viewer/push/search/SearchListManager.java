/*
 * Queues one background search task per page of a book and forwards each finished page's result as
 * a local broadcast. startSearch builds tasks only when the task manager holds none and its last
 * task is not running, so a repeated call during a search adds nothing. stopSearchTask calls
 * deleteTasks and then destroy on the same manager.
 */
package com.bravano.vvportal.viewer.push.search;

import android.content.Intent;

import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.entity.Text;

import static com.bravano.vvportal.viewer.push.turning.ViewerBookConstants.BROADCAST_VIEWER_SEARCH_ONE_PAGE_END;
import static com.bravano.vvportal.viewer.push.turning.ViewerBookConstants.KEY_SEARCH_ONE_PAGE_SESULT;
import static com.bravano.vvportal.viewer.push.turning.ViewerBookConstants.KEY_SEARCH_WORD;

public class SearchListManager {
    /**
     * Created once in the constructor, so every search started from this instance goes through the
     * same manager.
     */
    private SearchTaskManager mSearchTaskManager;

    public SearchListManager() {
        mSearchTaskManager = new SearchTaskManager();
    }

    public void startSearch(String keyword, int pageCount, int bookId) throws SdCardNotMountException {
        // A new search begins only when nothing is queued and the last task is not between
        // doInBackground and onPostExecute; otherwise the call returns without doing anything.
        if (mSearchTaskManager.size() <= 0 && (mSearchTaskManager.getmLastTask() == null || !mSearchTaskManager.getmLastTask().isTask())) {
            // Pages count from 1, so pageCount 3 makes tasks for pages 1, 2 and 3; a pageCount of
            // 0 or less adds none.
            for (int i = 0; i < pageCount; i++) {
                String xmlSavePath = FileTool.getSearchXmlFile(bookId, i + 1).getAbsolutePath();
                // Each task reads the search XML that FileTool maps to this book and page and gets
                // its own listener.
                SearchTask searchTask = new SearchTask(xmlSavePath, keyword, i + 1, new SearchTaskListener());
                mSearchTaskManager.addTask(searchTask);
            }
        }
    }

    public void stopSearchTask() {
        cancelSearchTask();
        mSearchTaskManager.destroy();
    }

    private void cancelSearchTask() {
        mSearchTaskManager.deleteTasks();
    }

    private class SearchTaskListener implements SearchTask.SearchTaskObserver {
        @Override
        public void oneSearchTaskEnd(Text text, String searchWord) {
            // Any receiver registered for this action gets the page's Text and the keyword it was
            // searched with as extras.
            Intent i = new Intent(BROADCAST_VIEWER_SEARCH_ONE_PAGE_END);
            i.putExtra(KEY_SEARCH_ONE_PAGE_SESULT, text);
            i.putExtra(KEY_SEARCH_WORD, searchWord);
            BroadcastTool.sendLocalBroadcast(i);
        }
    }
}
