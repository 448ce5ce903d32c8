/*
 * Holds shared mutable state for the book viewer: book identity, purchase and offline flags, page
 * counts, menu and bookmark data, page geometry, toolbar visibility and zoom settings. One lazily
 * created instance is reached through getInstance, and callers read and write its public fields
 * directly. setPageRect stores the portrait and landscape page rectangles from one array and
 * copies the set matching the current orientation into the active page fields. release drops the
 * instance so the next getInstance builds one with default values.
 */
package com.bravano.vvportal.viewer.push.turning;

import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.viewer.viewerentity.BookMenu;
import com.bravano.vvportal.viewer.viewerentity.LinkSetting;

import java.util.ArrayList;

public class ViewerBookState {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile ViewerBookState instance = null;
    public Book book;

    public long serialNo = 0L; // 流水号

    public boolean isShowAudioControl;

    public boolean isBuy = false;
    public int bookId = -1;
    /**
     * Read once when the instance is built, so MyApplication.instance.member must be set before
     * the first getInstance; a new value is only picked up after release.
     */
    public int userId = MyApplication.instance.member.id;
    public boolean isOffLineRead = false;
    public boolean shidu = true;
    /**
     * pdf文件总页数
     */
    public int pdfTotalPages = 0;
    /**
     * 免费页数
     */
    public int bookFreePages = 0;
    /**
     * 翻页用的页数
     */
    public int pageCounts = 0;
    //pdf宽高
    public int pdfWidth = 0;
    public int pdfHeight = 0;
    public boolean isShowMenu = false;
    public boolean haveCover = false;
    public String bookFileBaseUrl = "";//这个属于一本书的相对网站服务器上的路径
    public String bookBigPdfFileUrl = "";//pdf
    public String bookFontFileUrl = "";
    public int lastReadPage = 1;

    public ArrayList<BookMenu> bookMenuArray;
    // 目录表--以起始页码为orm
    public SparseArray<Integer> bookMenuPageIndex;
    public ArrayList<Integer> bookmarks;
    public String imgPath = "";//书---存放截图用的路径

    /*左边一页页码*/
    public int leftPageNo = 1;
    /*右边一页页码*/
    public int rightPageNo = 1;
    public float portraitPageHeight = 0, portraitPageWidth = 0, portraitPageY = 0, portraitPageX = 0;
    public float landscapeTwoPageHeight = 0, landscapeTwoPageWidth = 0, landscapeTwoPageY = 0, landscapeTwoPageX = 0;
    public float pageH = 0, pageW = 0, pageY = 0, pageX = 0;

    public boolean toolBarVisible = false;
    public boolean searchBarVisible = false;
    public boolean moreBarVisible = false;
    public String searchKeyWord = "";


    public SparseArray<LinkSetting> linkSettingArray;

    public boolean isZoomState = false;
    /**
     * 缩放级别，1.0，2.0，4.0-默认1.0
     */
    public float zoomScale = 1.0f;
    public float zoomTranslationX = 0;
    public float zoomTranslationY = 0;
    public float zoomPivotX = 0;
    public float zoomPivotY = 0;
    public float screenWidth = 0;
    public float screenHeight = 0;
    public boolean isZoomTurning = false;
    /**
     * The final modifier fixes only the array reference; its elements can still be changed.
     */
    public final float[] zoomValues = {1.0f, 2.0f, 4.0f};
    public float pageScale = 1.0f;
    //禁止滑动
    public boolean disablePager = false;
    public boolean isDragAction = false;

    public static ViewerBookState getInstance() {
        if (instance == null) {
            synchronized (ViewerBookState.class) {
                if (instance == null) {
                    instance = new ViewerBookState();
                }
            }
        }
        return instance;
    }

    private ViewerBookState() {
    }

    /**
     * Acts only on an array of exactly 12 values; any other length is ignored and a null array
     * throws. Layout: 0–3 portrait x, y, width, height; 4–7 landscape; 8–9 screen size; 10–11
     * portrait and landscape scales. Example: in landscape with rect[4]=10 and rect[11]=0.5, pageX
     * becomes 10 and pageScale 0.5.
     */
    public void setPageRect(float[] rect) {
        if (rect.length == 12) {
            portraitPageX = rect[0];
            portraitPageY = rect[1];
            portraitPageWidth = rect[2];
            portraitPageHeight = rect[3];
            landscapeTwoPageX = rect[4];
            landscapeTwoPageY = rect[5];
            landscapeTwoPageWidth = rect[6];
            landscapeTwoPageHeight = rect[7];
            screenWidth = rect[8];
            screenHeight = rect[9];
            float portraitPageScale = rect[10];
            float landscapeTwoPageScale = rect[11];
            // Orientation is sampled at call time, so after a rotation the page fields keep the
            // old values until setPageRect runs again.
            if (isLandscape()) {
                pageX = landscapeTwoPageX;
                pageY = landscapeTwoPageY;
                pageW = landscapeTwoPageWidth;
                pageH = landscapeTwoPageHeight;
                pageScale = landscapeTwoPageScale;
            } else {
                pageX = portraitPageX;
                pageY = portraitPageY;
                pageW = portraitPageWidth;
                pageH = portraitPageHeight;
                pageScale = portraitPageScale;
            }
        }
    }

    /**
     * Only clears the static reference; code still holding the old instance keeps using it.
     */
    public void release() {
        instance = null;
    }

    public boolean isLandscape() {
        return DeviceInfoTool.screenIsLand();
    }
}
