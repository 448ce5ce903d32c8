/*
 * Turns a protected PDF page into a screen-sized JPEG and a searchable text XML using native
 * document libraries. parsePdf makes sure a merged file exists: when it does not, reAuthPdf builds
 * a fresh authorization block for this device and mergePdf joins it with the body file, which is
 * then renamed to the merged path. analysisPdf loads the merged file, writes the page's search XML
 * and picture, and frees the document. pdfDocument, pageWidth and pageHeight are shared state that
 * loadPdf and analysisPdf overwrite on each call, so calls must not overlap. getPageRectBitmap
 * reuses loadPdf to render one rectangle of a page on demand.
 */
package com.bravano.vvportal.viewer.push.turning;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.SafetyFile.FDCDocument;
import com.SafetyFile.FRCDocument;
import com.SafetyFile.S_USERMAP_R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.util.FileCache;
import com.stspdf.PDFDocument;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

public class PdfParser {
    /**
     * Replaced by each loadPdf call and freed by the caller once drawing is done, so it holds a
     * usable document only between those steps.
     */
    private PDFDocument pdfDocument;

    public boolean parsePdf(int bookId, int pageNo, File authFileHtml, int authStartPos, int authEndPos, File pdfBodyFile, File pdfMergeFile, File pdfHDOutputPicFile, String fontFilePath) throws IOException, ZipException {
        boolean result = false;
        // An existing merged file is reused; the auth and body files matter only when a merge is
        // needed.
        if(pdfMergeFile.exists()) {
            result = analysisPdfHandler(bookId, pageNo, authFileHtml, authStartPos, authEndPos, pdfBodyFile, pdfMergeFile, pdfHDOutputPicFile, fontFilePath);
        }else {
            if (!authFileHtml.exists() || !pdfBodyFile.exists()) {
                throw new IOException("pdf auth file or body file not exist  bookId=" + bookId + "  pageNo="+ pageNo + " authExists=" + authFileHtml.exists());
            }
            // On success mergePdf renames the body file onto pdfMergeFile, so the body no longer
            // exists at its old path.
            boolean mergeFinish = mergePdf(pdfBodyFile, authFileHtml.getAbsolutePath(), authStartPos, authEndPos, pdfMergeFile);
            if (!mergeFinish) {
                throw new IOException("fail to merge pdf  bookId=" + bookId + "  pageNo="+ pageNo);
            }
            result = analysisPdfHandler(bookId, pageNo, authFileHtml, authStartPos, authEndPos, pdfBodyFile, pdfMergeFile, pdfHDOutputPicFile, fontFilePath);
        }
        return result;
    }

    private boolean analysisPdfHandler(int bookId, int pageNo, File authFileHtml, int authStartPos, int authEndPos, File pdfBodyFile, File pdfMergeFile, File pdfHDOutputPicFile, String fontFilePath) throws IOException, ZipException {
        int resultValue = analysisPdf(bookId, pageNo, pdfMergeFile.getAbsolutePath(), fontFilePath, pdfHDOutputPicFile);
        boolean result;
        // Codes 70104 and 70107 lead to exactly one re-merge and retry; any other nonzero code
        // fails at once.
        if(resultValue == 0) {
            result = true;
        } else if (resultValue == 70104 || resultValue == 70107) {
            // 授权数据失效时重新合并后再解析
            mergePdf(pdfBodyFile, authFileHtml.getAbsolutePath(), authStartPos, authEndPos, pdfMergeFile);
            // The merge's own boolean is not checked; only the retry's load code decides the
            // result.
            result = (analysisPdf(bookId, pageNo, pdfMergeFile.getAbsolutePath(), fontFilePath, pdfHDOutputPicFile) == 0);
        } else {
            result = false;
        }
        return result;
    }

    public Bitmap getPageRectBitmap(String pdfMergeFilePath, String fontFilePath, int boxWidth, int boxHeight, int patchX, int patchY, int patchWidth, int patchHeight) {
        Bitmap bitmap = null;
        // A negative origin or an empty patch returns null without loading the document.
        if(patchX >= 0 && patchY >= 0 && patchWidth >= 1 && patchHeight >= 1) {
            boolean loadPdfSuccess = true;
            int resultValue;
            try {
                resultValue = loadPdf(pdfMergeFilePath, fontFilePath);
            }catch (Exception e) {
                // A load that throws may leave a partly built document, so it is cleared and freed
                // before returning null.
                if (pdfDocument != null) {
                    pdfDocument.enforcementClear();
                    pdfDocument.free();
                }
                e.printStackTrace();
                return bitmap;
            }
            if (resultValue != 0) {
                loadPdfSuccess = false;
            }
            if(loadPdfSuccess) {
                int pageWidth = pdfDocument.getPageWidth(1);
                int pageHeight = pdfDocument.getPageHeight(1);
                // The smaller ratio fits the whole page inside the box; a 600x800 page in a
                // 1200x1200 box gives ratios 2 and 1.5, so minRatio 1.5 and a shown page of
                // 900x1200.
                float widthRatio = boxWidth/(float)pageWidth;
                float heightRatio = boxHeight/(float)pageHeight;
                float minRatio = (widthRatio < heightRatio ? widthRatio :heightRatio);
                float currentShowPageWidth = minRatio * pageWidth;
                float currentShowPageHeight = minRatio * pageHeight;

                // Patch values arrive in box units and are scaled by shown size over box size; in
                // the example patchX 400 becomes 400*900/1200 = 300, while Y values stay unchanged
                // because 1200/1200 = 1.
                int showPatchX = (int)(patchX * currentShowPageWidth/boxWidth);
                int showPatchY = (int)(patchY * currentShowPageHeight/boxHeight);
                int showPatchWidth = (int)(patchWidth * currentShowPageWidth/boxWidth);
                int showPatchHeight = (int)(patchHeight * currentShowPageHeight/boxHeight);

                pdfDocument.openPage(1);

                Bitmap lowdrawing = null;

                // The page is drawn at minRatio shifted by minus the patch origin, so the patch's
                // top-left corner lands at the bitmap's origin; ARGB_4444 uses two bytes per
                // pixel.
                lowdrawing = Bitmap.createBitmap(showPatchWidth, showPatchHeight, Bitmap.Config.ARGB_4444);
                pdfDocument.drawPage(1, minRatio, -showPatchX, -showPatchY, lowdrawing);

                // Freed before scaling because the pixels are already in lowdrawing.
                pdfDocument.enforcementClear();
                pdfDocument.free();

                if(lowdrawing != null) {
                    // Stretched back to the requested patch size, e.g. 300 wide back to 400 in the
                    // example.
                    bitmap = Bitmap.createScaledBitmap(lowdrawing, patchWidth, patchHeight, true);
                }
            }else {
                pdfDocument.enforcementClear();
                pdfDocument.free();
            }
        }
        return bitmap;
    }


    /**
     * Builds new authorization data for this device from the inclusive byte range of the auth
     * file; positions 100 to 199 pass a length of 100. One user entry is attached with printing
     * and dispensing off and extraction on.
     */
    private byte[] reAuthPdf(String particPath, int particStartPos, int particEndPos) throws IOException {
        FRCDocument frc = new FRCDocument();
        frc.setReDocFilePath(particPath, particStartPos, particEndPos - particStartPos + 1);
        frc.setReDocCreator("acmesoft");
        frc.setDocReDeviceinfo(MyApplication.instance.appInfo.deviceToken);
        frc.setDocReEnCryptmode((char) 0x32);
        frc.setReDocCompanyinfo("acmesoft.inc");
        frc.setDefDocReBeginReadTime();
        frc.setDefReDocEndReadTime();

        S_USERMAP_R sUsermapR = new S_USERMAP_R();
        sUsermapR.setUserName("acme");
        sUsermapR.setIsPrint(false);
        sUsermapR.setIsDispense(false);
        sUsermapR.setIsExtract(true);
        sUsermapR.setTime(32535104399L);
        sUsermapR.setReadCounts(0);
        ArrayList<S_USERMAP_R> er = new ArrayList<>();
        er.add(sUsermapR);
        frc.setDocReUsermap(er);
        int result = frc.reCryptFile();
        // The data is taken and the native buffer freed before the result is checked, so the free
        // also runs on failure; 1 is the only success code.
        byte[] fileData = frc.getRecryptFile();
        frc.freeFileRecrypt();
        if(result != 1) {
            throw new IOException("fail to re auth pdf  authFilePath=" + particPath + "  fileStartPos=" + particStartPos);
        }
        return fileData;
    }

    private boolean mergePdf(File particBodyPath, String particPath, int particStartPos, int particEndPos, File pdfPath) throws IOException {
        boolean result = false;
        byte[] fileData = reAuthPdf(particPath, particStartPos, particEndPos);
        // Null or empty data logs an error and returns false instead of throwing.
        if(fileData != null && fileData.length > 0){
            FDCDocument fdc = new FDCDocument(particBodyPath.getAbsolutePath());
            // Code 0 from the native merge is the only success; renameTo's boolean then becomes
            // the result, so a failed rename also returns false.
            int res = fdc.fileRebirth(fileData,fileData.length);
            fdc.freeFildcrypt();
            if(res == 0) {
                result =  particBodyPath.renameTo(pdfPath);
            }else {
                LogTool.error(new IllegalStateException("合并错误：code=" + res + "  pdfBodyPath=" + particBodyPath.getAbsolutePath()));
            }
        } else {
            LogTool.error(new IllegalStateException("合并错误 分发数据不存在： pdfBodyPath=" + particBodyPath.getAbsolutePath()));
        }
        return result;
    }


    /**
     * Returns loadPdf's code unchanged so analysisPdfHandler can choose the retry cases.
     */
    private int analysisPdf(int bookId, int pageNo, String pdfFilePath, String ufontFilePath, File pdfOutputPicFile) throws IOException, ZipException {
        int resultValue = loadPdf(pdfFilePath, ufontFilePath);
        if(resultValue == 0){
            // Kept in fields because drawPage, reached through getPage, scales against them.
            pageWidth = pdfDocument.getPageWidth(1);
            pageHeight = pdfDocument.getPageHeight(1);
            int[] pageSize = new int[]{(int)pageWidth, (int)pageHeight};
            pdfDocument.openPage(1);

            // Both steps need the opened page and must run before the document is freed below.
            getXml(bookId, pageNo);
            getPage(pdfOutputPicFile, pageSize);

            pdfDocument.enforcementClear();
            pdfDocument.free();
        }else {
            // A merged file that fails to load is deleted, so the next parsePdf call merges again
            // instead of reusing it.
            File pdfFile = new File(pdfFilePath);
            if(pdfFile.exists()) {
                pdfFile.delete();
            }
            pdfDocument.enforcementClear();
            pdfDocument.free();
        }
        return resultValue;
    }

    private int loadPdf(String pdfFilePath, String ufontFilePath) throws IOException, ZipException {
        // The document of an earlier load is freed already.
        pdfDocument = null;
        String baseFontPath = checkBaseFont();
        // Base fonts are unpacked on first use before the font resource path is handed to the
        // native library.
        PDFDocument.initFontFileResource(baseFontPath + "/0", '/');
        pdfDocument = new PDFDocument();
        pdfDocument.setFontFilePath(ufontFilePath);
        pdfDocument.setFC("acme", MyApplication.instance.appInfo.deviceToken, "");
        int err = pdfDocument.open(pdfFilePath);
        // A nonzero code is logged and returned, not thrown; callers decide what it means.
        if(err != 0){
            LogTool.error(new IllegalStateException("pdf 解析错误："+ err + "  pdfPath=" + pdfFilePath));
        }
        return err;
    }

    @NonNull
    private String checkBaseFont() throws IOException, ZipException {
        File dir = FileTool.getBookDir();
        File pdfFontUnzip = new File(dir.getAbsolutePath() + File.separator+ "basefont");
        // The unpacked directory serves as the marker: when it exists, nothing is copied or
        // unzipped.
        if(!pdfFontUnzip.exists()) {
            copyBaseFontFromAssets(dir);
            File pdfFontZip = new File(pdfFontUnzip.getAbsolutePath()+".zip");
            DownloadTool.unzipFile(pdfFontZip, pdfFontUnzip);
        }
        return pdfFontUnzip.getAbsolutePath();
    }

    /**
     * Copies the asset byte by byte into unzipPath/basefont.zip, replacing any earlier file; a
     * failure is printed and rethrown, and both streams are closed in finally.
     */
    public static void copyBaseFontFromAssets(File unzipPath) throws IOException {
        String assetsName = "basefont.zip";
        AssetManager am = MyApplication.instance.getAssets();
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(unzipPath.getAbsolutePath() + File.separator + assetsName));
            bis = new BufferedInputStream(am.open(assetsName));
            int byteValue = -1;
            while ((byteValue = bis.read()) != -1) {
                bos.write(byteValue);
            }
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(bos != null) {
                bos.close();
            }
            if(bis != null) {
                bis.close();
            }
        }
    }


    /**
     * Written by analysisPdf from page 1 and read by drawPage.
     */
    private float pageWidth;
    private float pageHeight;
    private void getXml(int bookId, int pageNo) throws SdCardNotMountException {
        File xmlSaveFile = FileTool.getSearchXmlFile(bookId, pageNo);
        // An existing XML is kept, so a page's text is extracted once; a failed write removes any
        // partial file.
        if(!xmlSaveFile.exists()) {
            pdfDocument.extractTextXml(1);
            int resultValue = pdfDocument.textToXMLFile(xmlSaveFile.getAbsolutePath());
            if(resultValue != 0) {
                if(xmlSaveFile.exists()) {
                    //删除生成失败的关键字搜索xml
                    xmlSaveFile.delete();
                }
            }
        }
    }

    /**
     * 将pdf页面绘制成的Bitmap 存入 pdfHDOutputPicFile 用于缓存和显示
     *
     * @param pdfHDOutputPicFile 输出的图片文件
     * @param pageSize pdf页面的宽和高
     */
    private void getPage(File pdfHDOutputPicFile, int[] pageSize) {
        if(!pdfHDOutputPicFile.exists()) {
            int reqWidth = MyApplication.instance.windowShortPixels;
            int reqHeight = MyApplication.instance.windowLongPixels;
            Bitmap bm = null;
            // Fits the page to the screen: when the screen is relatively narrower, width limits; a
            // 1080x1920 screen (0.5625) and a 600x800 page (0.75) give scale 1.8 and a 1080x1440
            // bitmap.
            if (reqWidth / (float) reqHeight < pageSize[0] / (float) pageSize[1]) {
                float imgScale = (float) reqWidth / pageSize[0];// 图缩放的大小
                // 将pdf的高 按reqWidth的比例缩放后的 高度
                bm = drawPage(reqWidth, (int) (pageSize[1] * imgScale), reqWidth, (int) (pageSize[1] * imgScale));
            } else {
                // Otherwise height limits; a 600x1200 page (0.5) on the same screen scales by 1.6
                // to 960x1920.
                float imgScale = (float) reqHeight / pageSize[1];
                bm = drawPage((int) (pageSize[0] * imgScale), reqHeight, (int) (pageSize[0] * imgScale), reqHeight);
            }

            // The existence check above makes this a single render per output file.
            FileCache.saveJpgFile(pdfHDOutputPicFile.getAbsolutePath(), bm, "JPG_CACHE_KEY_PLACEHOLDER");
        }
    }

    private Bitmap drawPage(int pageW, int pageH, int patchW, int patchH) {
        Bitmap bm = null;
        // A zero or negative size returns null, which getPage still passes to saveJpgFile.
        if (patchW > 0 && patchH > 0) {
            bm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);

            // The zoom is the smaller of the two fits against the stored page size; for the
            // 1080x1440 example both give 1.8.
            float xSize = pageW / pageWidth;
            float ySize = pageH / pageHeight;
            float size = xSize < ySize ? xSize : ySize;
            int page = 1;

            pdfDocument.drawPage(page, size, 0, 0, bm);
        }

        return bm;
    }
}
