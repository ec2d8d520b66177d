/*
 * Finds a font's display name by reading the TrueType table directory to locate the name table,
 * then scanning its name records. A non-empty full name (name ID 4) is preferred, and the family
 * name (ID 1) is the fallback. parse clears and then sets fontName, and getFontName returns the
 * last result. Any read error leaves it null.
 */
package com.ixvodor.wewinprinter_utils;

import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * TrueType字体文件属性解析（读取name表中的字体名称）
 */
public class ixvodorPrinterTTFAttributesParser {

    //字体全名
    private static final int FULL_FONT_NAME = 4;
    //字体家族名
    private static final int FONT_FAMILY_NAME = 1;

    private String fontName = null;

    public String getFontName() {
        return fontName;
    }

    /**
     * 解析字体文件，失败时字体名称为null
     */
    public void parse(String fontPath) {
        fontName = null;
        if (fontPath == null || fontPath.isEmpty()) {
            return;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(fontPath, "r");
            // The offset table starts with a 4-byte version followed by numTables; 16-byte
            // directory entries begin at byte 12.
            file.seek(4);
            int numTables = file.readUnsignedShort();
            long nameOffset = -1;
            for (int i = 0; i < numTables; i++) {
                file.seek(12 + i * 16L);
                byte[] tag = new byte[4];
                file.readFully(tag);
                if ("name".equals(new String(tag, "ISO-8859-1"))) {
                    // Each entry is tag, checksum, offset and length; the checksum is skipped and
                    // the offset is read as unsigned through the mask.
                    file.skipBytes(4);
                    nameOffset = file.readInt() & 0xFFFFFFFFL;
                    break;
                }
            }
            // A file without a name table leaves fontName null.
            if (nameOffset < 0) {
                return;
            }
            // The name table header is format, count and string-storage offset; 12-byte records
            // follow from byte 6.
            file.seek(nameOffset + 2);
            int count = file.readUnsignedShort();
            long storageOffset = nameOffset + file.readUnsignedShort();
            String fullName = null;
            String familyName = null;
            for (int i = 0; i < count; i++) {
                file.seek(nameOffset + 6 + i * 12L);
                int platformId = file.readUnsignedShort();
                // Skips encodingID and languageID, so records in any language are accepted.
                file.skipBytes(4);
                int nameId = file.readUnsignedShort();
                int length = file.readUnsignedShort();
                int offset = file.readUnsignedShort();
                if (nameId != FULL_FONT_NAME && nameId != FONT_FAMILY_NAME) {
                    continue;
                }
                byte[] bytes = new byte[length];
                file.seek(storageOffset + offset);
                file.readFully(bytes);
                String name;
                // Platforms 0 and 3 hold UTF-16BE text, platform 1 is read as Latin-1, and records
                // for other platforms are ignored.
                if (platformId == 0 || platformId == 3) {
                    name = new String(bytes, Charset.forName("UTF-16BE"));
                } else if (platformId == 1) {
                    name = new String(bytes, "ISO-8859-1");
                } else {
                    continue;
                }
                name = name.trim();
                if (name.isEmpty()) {
                    continue;
                }
                // The first usable record of each kind wins, so the result depends on the order of
                // records in the file.
                if (nameId == FULL_FONT_NAME && fullName == null) {
                    fullName = name;
                }
                if (nameId == FONT_FAMILY_NAME && familyName == null) {
                    familyName = name;
                }
            }
            fontName = fullName != null ? fullName : familyName;
        } catch (Exception ex) {
            fontName = null;
            System.out.println("解析字体文件失败，原因：" + ex.getMessage());
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
