/*
 * Checks which HD page images of a book are on disk and sorts the pages around the current one
 * into load lists. imageExists returns false when the SD card is not mounted or the path lookup
 * throws, and checkNeedLoadPages calls it for each page in a window around leftNo.
 */
package com.bravano.vvportal.viewer.util;

import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.FileTool;

import java.io.File;
import java.util.ArrayList;

public class CommonUtils {

    /**
     * 检查某页的图片是否下载
     *
     * @param bookId 书籍的ID
     * @param pageNo 页数
     */
    public static boolean imageExists(int bookId, int pageNo) {
        boolean exist = false;

        if (FileTool.sdCardIsMounted()) {
            File image = null;
            try {
                // The mount check above can still be followed by this exception; it is treated as
                // the image not existing.
                image = FileTool.getJpgFilePathHD(bookId, pageNo);
            } catch (SdCardNotMountException e) {
                e.printStackTrace();
                return exist;
            }

            if (image != null && image.exists())
                exist = true;
        }
        return exist;
    }

    /**
     * 翻页过程中，检查需要下载的页面
     *
     * @param bookId     book id
     * @param leftNo     页码
     * @param isLand     是否横屏
     * @param pageCounts 总页数
     * @return ArrayList<ArrayList<Integer>>需要加载的页码页面列表;
     * <p>
     * 该对象包含四个个List：curNeedLoadList, nextNeedLoadList, previousNeedLoadList,needLoadImageTxtList
     * 其中curNeedLoadList存放的是当前要加载的页码列表，
     * nextNeedLoadList代表当前页以后要加载的页面列表；previousNeedLoadList代表当前页以前要加载的页面列表；needLoadImageTxtList代表图片已存在的页码列表
     */
    public static ArrayList<ArrayList<Integer>> checkNeedLoadPages(int bookId, int leftNo, boolean isLand, int pageCounts) {
        ArrayList<ArrayList<Integer>> needLoadPageArr = new ArrayList<>();
        ArrayList<Integer> previousNeedLoadList = new ArrayList<>();
        ArrayList<Integer> curNeedLoadList = new ArrayList<>();
        ArrayList<Integer> nextNeedLoadList = new ArrayList<>();
        ArrayList<Integer> needLoadImageTxtList = new ArrayList<>();

        // 加载当前页以前的文件
        int startPg, endPg;

        // Landscape with leftNo 5 gives pages 3..8, portrait gives 4..6; both ends are then
        // clamped to 1..pageCounts, so pageCounts below 1 yields four empty lists.
        if (isLand) {
            startPg = leftNo - 2;
            // 加载当前页以后的文件
            endPg = leftNo + 3;
        } else {
            startPg = leftNo - 1;
            // 加载当前页以后的文件
            endPg = leftNo + 1;
        }

        if (startPg < 1)
            startPg = 1;

        if (endPg > pageCounts)
            endPg = pageCounts;

        for (int iLoop = startPg; iLoop <= endPg; iLoop++) {
            if (iLoop > 0 && iLoop <= pageCounts) {
                if (!imageExists(bookId, iLoop)) {
                    // 加载当前页以前的文件
                    if (iLoop < leftNo) {
                        previousNeedLoadList.add(iLoop);
                    } else {
                        if ((isLand && iLoop > (leftNo + 1)) ||
                                (!isLand && iLoop > leftNo)) {
                            // 加载当前页以后的文件
                            nextNeedLoadList.add(iLoop);
                        } else {
                            // 当前页
                            curNeedLoadList.add(iLoop);
                        }
                    }
                } else {
                    needLoadImageTxtList.add(iLoop);
                }
            }
        }

        // Callers read the lists by position: current, next, previous, then existing.
        needLoadPageArr.add(curNeedLoadList);
        needLoadPageArr.add(nextNeedLoadList);
        needLoadPageArr.add(previousNeedLoadList);
        needLoadPageArr.add(needLoadImageTxtList);

        return needLoadPageArr;
    }
}
