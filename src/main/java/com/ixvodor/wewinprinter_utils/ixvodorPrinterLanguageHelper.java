/*
 * Keeps one process-wide table of localized UI strings, read from a .lng resource picked either
 * from the default Locale or from a language type set by the caller. The single instance is
 * created lazily and loads the table in its constructor, and each setShowLanguageType call reloads
 * it at once. getResourceString hands out the same map object every time, which each successful
 * load empties and refills, so anyone holding it sees the new strings.
 */
package com.ixvodor.wewinprinter_utils;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * <h3>ixvodorPrinterAndroid</h3>
 * <p>多语言本地化帮助类
 */
public class ixvodorPrinterLanguageHelper {
    /**
     * Volatile so that the double-checked creation in getInstance gives other threads a fully
     * built helper whose table is already loaded.
     */
    private static volatile ixvodorPrinterLanguageHelper instance = null;

    /* 要显示的语言类型 */
    private ixvodorPrinterOperateAPI.LanguageType showLanguageType = ixvodorPrinterOperateAPI.LanguageType.Default;
    public ixvodorPrinterOperateAPI.LanguageType getShowLanguageType() { return this.showLanguageType; }
    /**
     * The type is assigned before the reload because loadLanguagePackage reads it through
     * getShowLanguageType to choose the file.
     */
    public void setShowLanguageType(ixvodorPrinterOperateAPI.LanguageType showLanguage) { this.showLanguageType = showLanguage; loadLanguagePackage(); }

    /* 存储本地化资源 */
    private HashMap<String, String> resourceString = new HashMap<>();

    /**
     * 获取可显示的本地语言资源
     */
    public HashMap<String, String> getResourceString() {
        // Returns the live map, not a copy, and each reload clears and refills this same instance.
        return resourceString;
    }

    // 获取双重锁实例
    public static ixvodorPrinterLanguageHelper getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed the outer one from each building a helper.
        if (instance == null) {
            synchronized (ixvodorPrinterLanguageHelper.class) {
                if (instance == null) {
                    instance = new ixvodorPrinterLanguageHelper();
                }
            }
        }
        return instance;
    }

    private ixvodorPrinterLanguageHelper() {
        loadLanguagePackage();
    }

    /**
     * 检测手机语言环境是否为汉语语系（包括简繁体中文）
     * @return 语言环境
     */
    private boolean isChineseLanguage() {
        String lang = getLanguageEnv();
        // Only the three region-qualified forms count. A bare "zh" from getLanguageEnv, for
        // example from Locale zh_SG, returns false here, so Default mode then loads the English
        // file.
        if (lang != null && (lang.trim().equals("zh-CN") || lang.trim().equals("zh-TW") || lang.trim().equals("zh-HK"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检测手机语言环境是否为繁体中文语系
     *
     * @return 语言环境
     */
    private boolean isTraditionalChineseLanguage() {
        String lang = getLanguageEnv();
        if (lang != null && (lang.trim().equals("zh-TW") || lang.trim().equals("zh-HK"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取语言
     *
     * @return 语言
     */
    private String getLanguageEnv() {
        String mLanguage = "";
        Locale mCurrentLanguage = Locale.getDefault();
        String name = mCurrentLanguage.getLanguage();
        // Lowercased with Locale.US so the comparisons don't depend on the default locale's case
        // rules. For example, zh_TW gives "tw" and maps to "zh-TW". Any language other than zh or
        // pt comes back as the bare language code.
        String country = mCurrentLanguage.getCountry().toLowerCase(Locale.US);
        if ("zh".equals(name)) {
            if ("cn".equals(country)) {
                mLanguage = "zh-CN";
            } else if ("tw".equals(country)) {
                mLanguage = "zh-TW";
            } else if ("hk".equals(country)) {
                mLanguage = "zh-HK";
            } else {
                mLanguage = name;
            }
        } else if ("pt".equals(name)) {
            if ("br".equals(country)) {
                mLanguage = "pt-BR";
            } else if ("pt".equals(country)) {
                mLanguage = "pt-PT";
            } else {
                mLanguage = name;
            }
        } else {
            mLanguage = name;
        }
        return mLanguage;
    }


    /** 加载打印机本地化语言包 */
    private void loadLanguagePackage() {
        String fileName;
        /**** 自动设定模式 ****/
        if (getShowLanguageType() == ixvodorPrinterOperateAPI.LanguageType.Default) {
            /* 如果是汉语语言环境 */
            if (isChineseLanguage() == true) {
                /* 如果是繁体中文语言环境 */
                if (isTraditionalChineseLanguage() == true) {
                    fileName = "language_traditional_chinese.lng";
                } else {
                    fileName = "language_simplified_chinese.lng";
                }
            } else if(Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage())) {
                fileName = "language_japanese.lng";
            } else {
                fileName = "language_english.lng";
            }
        /**** 手动设定模式 ****/
        } else {
            switch (getShowLanguageType()) {
                case English:
                    fileName = "language_english.lng";
                    break;
                case Chinese_Simplified:
                    fileName = "language_simplified_chinese.lng";
                    break;
                case Chinese_Traditional:
                    fileName = "language_traditional_chinese.lng";
                    break;
                case Japanese:
                    fileName = "language_japanese.lng";
                    break;
                // Any type not listed above loads the English file.
                default:
                    fileName = "language_english.lng";
                    break;
            }
        }

        BufferedReader reader = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        try {
            // The leading slash resolves the path from the classpath root rather than from this
            // class's package.
            inputStream = getClass().getResourceAsStream("/com/ixvodor/wewinprinter_resource/"+ fileName);
            if (inputStream == null) {
                inputStream = getClass().getClassLoader().getResourceAsStream("/com/ixvodor/wewinprinter_resource/" + fileName);
                if (inputStream == null) {
                    // When no resource is found the method returns without touching the table, so
                    // the previous strings stay, or the table stays empty on the first load.
                    return;
                }
            }
            inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            reader = new BufferedReader(inputStreamReader);
            StringBuilder langBuilder = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                langBuilder.append(line).append("\n");
            }
            String[] resultRows = langBuilder.toString().split("\n");
            // The table is cleared only after the whole file has been read, so an IOException in
            // the middle of reading leaves the old table intact.
            resourceString.clear();
            for(String rows : resultRows) {
                // Splits at the first '|' only, so the row "取消|Cancel|x" gives the key "取消" and
                // the value "Cancel|x". Rows without a '|', blank ones included, are skipped, and
                // a repeated key keeps the value from its last row.
                String[] parts = rows.split("\\|", 2);
                if (parts.length < 2) {
                    continue;
                }
                String key = parts[0];
                String value = parts[1];
                resourceString.put(key, value);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the reader and stream it wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
