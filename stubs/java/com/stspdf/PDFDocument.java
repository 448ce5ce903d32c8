/*
 * Imitates the stspdf engine on top of pdfbox. open loads a PDF file and, before that, installs a
 * process-wide font mapper chosen from the book's font file or the static base font. drawPage and
 * the size getters take 1-based page numbers, and drawPage renders through an AWT image whose
 * pixels are copied into the Bitmap. extractTextXml fills this instance's character list, which
 * textToXMLFile then writes, so the two must be called in that order. setFC only stores the user
 * and token, ignores the password, and no DRM checks are made.
 */
package com.stspdf;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.CIDFontMapping;
import org.apache.pdfbox.pdmodel.font.FontMapper;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDCIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Stand-in for the stspdf PDF engine (a proprietary DRM PDF renderer that no registry serves). It
 * hands on to org.apache.pdfbox: open loads the merged page PDF (0 = opened, 1 = missing or
 * unreadable), the page size is the crop box in points, drawPage renders with pdfbox into a
 * java.awt image on white and copies its pixels into the android Bitmap, and the page text goes
 * to an XML file with one c element per character (x, y, w, h in points from the top left).
 * Fonts that a PDF does not embed are drawn with the book's font file when it is a TrueType font,
 * else with the base font given to initFontFileResource. setFC's identity is only kept.
 */
public class PDFDocument {
    private static String baseFontPath;
    private static String mappedFontPath;
    private static TrueTypeFont mappedFont;

    private String fontFilePath;
    private PDDocument document;
    private final List<String[]> chars = new ArrayList<>();
    public String user;
    public String deviceToken;

    public static void initFontFileResource(String path, char separator) {
        baseFontPath = path;
    }

    public void setFontFilePath(String path) {
        fontFilePath = path;
    }

    public void setFC(String user, String deviceToken, String password) {
        this.user = user;
        this.deviceToken = deviceToken;
    }

    public int open(String path) {
        free();
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return 1;
        }
        try {
            mapFonts();
            document = Loader.loadPDF(file);
            return document.getNumberOfPages() > 0 ? 0 : 1;
        } catch (IOException e) {
            free();
            return 1;
        }
    }

    public int getPageWidth(int page) {
        return Math.round(size(page)[0]);
    }

    public int getPageHeight(int page) {
        return Math.round(size(page)[1]);
    }

    public int openPage(int page) {
        return page(page) == null ? 1 : 0;
    }

    /** Draws the page at scale pixels per point with its corner at (offX, offY) of dst. */
    public int drawPage(int page, float scale, int offX, int offY, Bitmap dst) {
        if (page(page) == null || dst == null) {
            return 1;
        }
        int w = dst.getWidth();
        int h = dst.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // pdfbox clears the page area with the background colour
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, w, h);
            g.translate(offX, offY);
            new PDFRenderer(document).renderPageToGraphics(page - 1, g, scale);
        } catch (IOException e) {
            return 1;
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        dst.setPixels(pixels, 0, w, 0, 0, w, h);
        return 0;
    }

    /** Collects the page's characters in reading order, a word or line break counted as one. */
    public int extractTextXml(int page) {
        chars.clear();
        if (page(page) == null) {
            return 1;
        }
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    for (TextPosition p : positions) {
                        String u = p.getUnicode();
                        for (int i = 0; u != null && i < u.length(); i++) {
                            chars.add(new String[]{String.valueOf(u.charAt(i)), f(p.getXDirAdj()),
                                    f(p.getYDirAdj() - p.getHeightDir()), f(p.getWidthDirAdj()), f(p.getHeightDir())});
                        }
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    chars.add(new String[]{" ", "0", "0", "0", "0"});
                }

                @Override
                protected void writeLineSeparator() {
                    chars.add(new String[]{"\n", "0", "0", "0", "0"});
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            stripper.writeText(document, new StringWriter());
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    public int textToXMLFile(String path) {
        if (document == null) {
            return 1;
        }
        float[] size = size(1);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<page width=\"" + f(size[0]) + "\" height=\"" + f(size[1]) + "\">\n");
            for (String[] c : chars) {
                out.write("<c x=\"" + c[1] + "\" y=\"" + c[2] + "\" w=\"" + c[3] + "\" h=\"" + c[4] + "\">" + escape(c[0]) + "</c>\n");
            }
            out.write("</page>\n");
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    public void enforcementClear() {
        chars.clear();
    }

    public void free() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
            }
            document = null;
        }
    }

    private PDPage page(int page) {
        if (document == null || page < 1 || page > document.getNumberOfPages()) {
            return null;
        }
        return document.getPage(page - 1);
    }

    private float[] size(int page) {
        PDPage p = page(page);
        if (p == null) {
            return new float[]{0, 0};
        }
        PDRectangle box = p.getCropBox();
        boolean turned = p.getRotation() % 180 != 0;
        return turned ? new float[]{box.getHeight(), box.getWidth()} : new float[]{box.getWidth(), box.getHeight()};
    }

    private static String f(float v) {
        return String.valueOf(Math.round(v * 10) / 10f);
    }

    private static String escape(String s) {
        switch (s) {
            case "<":
                return "&lt;";
            case ">":
                return "&gt;";
            case "&":
                return "&amp;";
            case "\n":
                return "&#10;";
            default:
                return s;
        }
    }

    /** The book's font, else the base font (a TrueType file, or the first .ttf in a folder). */
    private void mapFonts() {
        String path = fontFile(fontFilePath);
        if (path == null) {
            path = fontFile(baseFontPath);
        }
        synchronized (PDFDocument.class) {
            if (path == null || path.equals(mappedFontPath)) {
                return;
            }
            try {
                mappedFont = new TTFParser().parse(new RandomAccessReadBufferedFile(path));
                mappedFontPath = path;
            } catch (IOException e) {
                return;
            }
            FontMappers.set(new FontMapper() {
                @Override
                public FontMapping<TrueTypeFont> getTrueTypeFont(String baseFont, PDFontDescriptor descriptor) {
                    return new FontMapping<>(mappedFont, false);
                }

                @Override
                public FontMapping<FontBoxFont> getFontBoxFont(String baseFont, PDFontDescriptor descriptor) {
                    return new FontMapping<FontBoxFont>(mappedFont, false);
                }

                @Override
                public CIDFontMapping getCIDFont(String baseFont, PDFontDescriptor descriptor, PDCIDSystemInfo info) {
                    return new CIDFontMapping(null, mappedFont, false);
                }
            });
        }
    }

    private static String fontFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            for (int i = 0; list != null && i < list.length; i++) {
                if (list[i].getName().toLowerCase().endsWith(".ttf")) {
                    return list[i].getAbsolutePath();
                }
            }
            return null;
        }
        return file.isFile() && file.length() > 0 ? file.getAbsolutePath() : null;
    }
}
