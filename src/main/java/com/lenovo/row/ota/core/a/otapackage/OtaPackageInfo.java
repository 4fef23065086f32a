/*
 * Holds one OTA package offer parsed from a server XML reply, plus the local download and install
 * progress of that package, and persists both to a private SharedPreferences file. parseXml fills
 * the offer fields and the per-language description map, and setters record file path, downloaded
 * bytes, verification, result code and timestamps as the update proceeds. commitToPersist writes
 * every field, and fromSharedPrefs rebuilds an object from the same keys with the same defaults as
 * the field initializers, so the two must change together. Description text is chosen by the
 * device locale and split into notice text and an optional install warning on each read.
 */
package com.lenovo.row.ota.core.a.otapackage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OtaPackageInfo
{
    private static final String OTA_PACKAGE_PREFERENCE_NAME = "lenovo_row_ota_package_info";

    private Context mContext;


    /**
     * Result of the description split: desc is the text with any installWarning block removed, and
     * installWarning is that block's inner text, or null when there is none.
     */
    private class DescWithInstallWarning
    {
        String desc;

        String installWarning;
    }

    private boolean updateFound;

    private String name;

    private String updateToVersion;

    private String md5;

    /**
     * Package length in bytes from the "size" tag; it must equal mDownloadedOtaPackageSize for a
     * finished download and must be nonzero for isLegal.
     */
    private long size;

    private int level;

    /**
     * A value of 1 means a backup is needed; getNeedBackup treats every other value as false.
     */
    private int needBackup;

    private String downloadUrl;

    /**
     * Description text keyed by the suffix after "desc_" in the XML, for example "en" or "zh_CN";
     * it is persisted under the "HashMap." key prefix.
     */
    private Hashtable<String, String> descMap = new Hashtable<String, String>();

    private boolean mPackageVerified;

    private String mOtaPackageLocalFile;

    /**
     * Bytes of the package written locally so far.
     */
    private long mDownloadedOtaPackageSize = 0;

    private String mInstallResultCode = "0";

    private String mInstallErrorMessage = "";

    private String mUpdateFromVersion = "";

    private boolean mUpdateResultNotifyShowed = false;

    /**
     * Starts true and is cleared by parseXml when an offer is found; true is also the default when
     * nothing has been saved.
     */
    private boolean mUpdateResultSendToServer = true;

    private long mPackageStartDownloadTimeStamp = 0;

    private long mPackageStartIntallTimeStamp = 0;

    private long mPackageStartDelayInstallTimeStamp = 0;

    public OtaPackageInfo(Context context)
    {
        mContext = context;
    }

    public boolean ismPackageVerified()
    {
        return mPackageVerified;
    }

    public void setmPackageVerified(boolean mPackageVerified)
    {
        this.mPackageVerified = mPackageVerified;
    }

    public boolean ismUpdateResultSendToServer()
    {
        return mUpdateResultSendToServer;
    }

    public void setmUpdateResultSendToServer(boolean mUpdateResultSendToServer)
    {
        this.mUpdateResultSendToServer = mUpdateResultSendToServer;
    }

    public boolean ismUpdateResultNotifyShowed()
    {
        return mUpdateResultNotifyShowed;
    }

    public void setmUpdateResultNotifyShowed(boolean mUpdateResultNotifyShowed)
    {
        this.mUpdateResultNotifyShowed = mUpdateResultNotifyShowed;
    }

    public String getmOtaPackageLocalFile()
    {
        return mOtaPackageLocalFile;
    }

    public void setmOtaPackageLocalFile(String mOtaPackageLocalFile)
    {
        this.mOtaPackageLocalFile = mOtaPackageLocalFile;
    }

    public String getmInstallResultCode()
    {
        return mInstallResultCode;
    }

    public void setmInstallResultCode(String mInstallResultCode)
    {
        this.mInstallResultCode = mInstallResultCode;
    }

    public String getmInstallErrorMessage()
    {
        return mInstallErrorMessage;
    }

    public void setmInstallErrorMessage(String mInstallErrorMessage)
    {
        this.mInstallErrorMessage = mInstallErrorMessage;
    }

    /**
     * Returns true only when the XML has at least one firmware element. Null or empty input and a
     * reply without firmware return false, and parser failures are thrown to the caller. Numeric
     * fields that fail to parse keep their previous values.
     */
    public boolean parseXml(String xmlContent) throws ParserConfigurationException, SAXException, IOException
    {
        if ((xmlContent == null) || (xmlContent.length() <= 0))
        {
            Mylog.e("xmlContent is null or empty!");
            return false;
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Coalescing turns CDATA sections into text joined with neighbouring text, so the
        // getFirstChild calls below see a tag's whole value rather than a fragment.
        factory.setCoalescing(true);
        // Reject DOCTYPE declarations where the parser supports it, so no external entities get resolved
        try
        {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e)
        {
            Mylog.e(e);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new ByteArrayInputStream(xmlContent.getBytes()));
        Element documentEle = document.getDocumentElement();

        NodeList rootNodeList = documentEle.getElementsByTagName("firmware");
        // No firmware element means no update is offered; the other fields are left as they were.
        if (rootNodeList.getLength() == 0)
        {
            updateFound = false;
            return false;
        }
        else
        {
            updateFound = true;
            // A newly found offer has no install result to report yet, so the send-to-server flag
            // is cleared.
            mUpdateResultSendToServer = false;
        }

        // getElementsByTagName searches all descendants, so each value comes from the first
        // matching tag anywhere in the document, not only inside firmware.
        name = getNodeValueByTag(documentEle, "name");
        updateToVersion = getNodeValueByTag(documentEle, "object_to_name");
        md5 = getNodeValueByTag(documentEle, "md5");

        try
        {
            // A missing tag yields null, and Long.valueOf(null) throws NumberFormatException,
            // which is logged while size keeps its previous value.
            size = Long.valueOf(getNodeValueByTag(documentEle, "size"));
        }
        catch (Exception e)
        {
            Mylog.e(e);
        }

        try
        {
            level = Integer.valueOf(getNodeValueByTag(documentEle, "level"));
        }
        catch (Exception e)
        {
            Mylog.e(e);
        }

        try
        {
            needBackup = Integer.valueOf(getNodeValueByTag(documentEle, "needbackup"));
        }
        catch (Exception e)
        {
            Mylog.e(e);
        }

        downloadUrl = getNodeValueByTag(documentEle, "downloadurl");

        NodeList firmwareList = documentEle.getElementsByTagName("firmware");
        if (firmwareList.getLength() > 0)
        {
            // Only direct children of the first firmware element are scanned. Entries already in
            // descMap stay and are only overwritten by a matching key.
            NodeList descriptAndInstallWarningList = firmwareList.item(0).getChildNodes();
            for (int i = 0; i < descriptAndInstallWarningList.getLength(); i++)
            {
                Node currentNode = descriptAndInstallWarningList.item(i);

                // An empty desc_ element has no child node and is skipped.
                if ((currentNode.getNodeName() != null)
                        && currentNode.getNodeName().startsWith("desc_")
                        && (currentNode.getFirstChild() != null))
                {
                    // A child named desc_en with text "Fixes" stores "en" -> "Fixes", because the
                    // 5 characters of "desc_" are cut off.
                    descMap.put(currentNode.getNodeName().substring(5), currentNode.getFirstChild().getNodeValue());
                }
            }
        }
        return true;
    }

    /**
     * Returns null when the tag is absent and an empty string when the first match has no child
     * node. Otherwise it returns the first child's value, which is null if that child is an
     * element.
     */
    private String getNodeValueByTag(Element element, String tag)
    {
        NodeList nodeValueList = element.getElementsByTagName(tag);
        if (0 == nodeValueList.getLength())
        {
            return null;
        }

        Node node = nodeValueList.item(0);
        String nodeValue = "";
        Node childNode = node.getFirstChild();

        if (childNode != null)
        {
            nodeValue = childNode.getNodeValue();
        }

        Mylog.i("tag:" + tag + " nodeValue:" + nodeValue + " .");
        return nodeValue;
    }

    public String getName()
    {
        return name;
    }

    public String getUpdateToVersion()
    {
        return updateToVersion;
    }

    public String getMd5()
    {
        return md5;
    }

    public long getSize()
    {
        return size;
    }

    public int getLevel()
    {
        return level;
    }

    public boolean getNeedBackup()
    {
        if (needBackup == 1)
        {
            return true;
        }
        return false;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    /**
     * Picks the description for the device locale. It tries "cn" or "tw" for zh_CN and zh_TW, then
     * the exact lang_COUNTRY key, then the language alone, then for "fil" the "tl_" + country and
     * "tl" keys, then "en", and finally an empty string, so it never returns null. Example: fr_CA
     * tries "fr_CA", then "fr", then "en".
     */
    private String getOfCurrentLang()
    {
        String country = Locale.getDefault().getCountry();
        if (country != null)
        {
            // Country is upper-cased and language lower-cased with Locale.US, so the keys do not
            // shift under locale-specific case rules such as the Turkish dotless i.
            country = country.toUpperCase(Locale.US);
        }

        String lang = Locale.getDefault().getLanguage();
        if (lang != null)
        {
            lang = lang.toLowerCase(Locale.US);
        }

        // With an empty country this becomes, for example, "en_", so the language-only lookup
        // decides.
        String langCountry = lang + "_" + country;
        String desp = null;

        if ("zh_CN".equalsIgnoreCase(langCountry))
        {
            desp = descMap.get("cn");
        }
        else if ("zh_TW".equalsIgnoreCase(langCountry))
        {
            desp = descMap.get("tw");
        }

        if (desp != null)
        {
            return desp;
        }

        desp = descMap.get(langCountry);
        if (desp != null)
        {
            return desp;
        }

        desp = descMap.get(lang);
        if (desp != null)
        {
            return desp;
        }

        if ("fil".equalsIgnoreCase(lang))
        {
            desp = descMap.get("tl_" + country);
            if (desp != null)
            {
                return desp;
            }

            desp = descMap.get("tl");
            if (desp != null)
            {
                return desp;
            }
        }

        desp = descMap.get("en");
        if (desp != null)
        {
            return desp;
        }
        return "";
    }

    /**
     * Cuts the text from the first <installWarning> to the end of the first </installWarning> out
     * of the description and returns its inner text, trimmed, as the warning. Example: "New camera
     * <installWarning>Charge to 50%</installWarning>" gives desc "New camera" and warning "Charge
     * to 50%". Without both tags, the whole description comes back with a null warning.
     */
    private DescWithInstallWarning getDescWithInstallWarningOfCurrentLang()
    {
        String desc = getOfCurrentLang();
        DescWithInstallWarning descWithInstallWarning = new DescWithInstallWarning();

        if (desc == null)
        {
            return descWithInstallWarning;
        }

        Pattern pattern = Pattern.compile("(.*)<installWarning>(.*)</installWarning>");
        try
        {
            if (desc.contains("<installWarning>"))
            {
                if (desc.contains("</installWarning>"))
                {
                    Mylog.d("Found installWarning");

                    // If the closing tag comes before the opening one, substring throws, the catch
                    // logs it, and the unchanged description is returned with no warning.
                    String installWarningTag = desc.substring(desc.indexOf("<installWarning>"),
                            desc.indexOf("</installWarning>") + "</installWarning>".length());

                    // replace removes every copy of the exact block text, not only the first one.
                    desc = desc.replace(installWarningTag, "").trim();

                    installWarningTag = installWarningTag.substring("<installWarning>".length(),
                            installWarningTag.length() - "</installWarning>".length());

                    descWithInstallWarning.desc = desc;
                    descWithInstallWarning.installWarning = installWarningTag.trim();
                    return descWithInstallWarning;
                }
            }

            Mylog.d("Not Found installWarning");
        }
        catch (Throwable ex)
        {
            Mylog.e(ex);
        }

        descWithInstallWarning.desc = desc;
        return descWithInstallWarning;
    }

    /**
     * Each call repeats the locale lookup and the split, so the result follows the current default
     * locale.
     */
    public String getDescpOfCurrentLang()
    {
        return getDescWithInstallWarningOfCurrentLang().desc;
    }

    public String getInstallWarningOfCurrentLang()
    {
        return getDescWithInstallWarningOfCurrentLang().installWarning;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("CheckUpdateResponse [");
        builder.append(" updateFound=").append(updateFound);
        builder.append(", name=").append(name);
        builder.append(", updateToVersion=").append(updateToVersion);
        builder.append(", md5=").append(md5);
        builder.append(", size=").append(size);
        builder.append(", level=").append(level);
        builder.append(", needBackup=").append(needBackup);
        builder.append(", downloadUrl=").append(downloadUrl);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Converts bytes to megabytes rounded half-up to two decimals: 1572864 bytes gives 1.5, and
     * 1000000 bytes gives 0.9536743, which rounds to 0.95. The division is done in float, so very
     * large sizes lose precision before rounding.
     */
    public float getSizeInMB()
    {
        float result = getSize() / 1024f / 1024;
        BigDecimal bigDecimal = new BigDecimal(result);
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    public boolean isUpdateFound()
    {
        return updateFound;
    }

    /**
     * Clears the found flag and download state after a package has been applied, keeping name,
     * version, md5, size and descriptions. Nothing is saved until the object is committed through
     * OtaPackageManager.
     */
    public void cleanAfterPackageApply()
    {
        updateFound = false;
        mDownloadedOtaPackageSize = 0;
        mOtaPackageLocalFile = null;
        downloadUrl = null;
        mPackageVerified = false;
    }

    /**
     * Compares only the offer fields taken from the XML, not descriptions or download and install
     * progress; TextUtils.equals treats two nulls as equal.
     */
    public boolean isSamePackageAs(final OtaPackageInfo pkgInfo)
    {
        return TextUtils.equals(pkgInfo.md5, md5) && TextUtils.equals(pkgInfo.name, name)
                && TextUtils.equals(pkgInfo.downloadUrl, downloadUrl)
                && TextUtils.equals(pkgInfo.updateToVersion, updateToVersion) && (pkgInfo.size == size)
                && (pkgInfo.level == level) && (pkgInfo.needBackup == needBackup);

    }

    /**
     * Writes every field plus one "HashMap."-prefixed entry per description in a single blocking
     * commit. Description keys saved earlier stay in the file, since none are removed, and
     * fromSharedPrefs loads them back.
     */
    void commitToPersist()
    {
        Editor edit = mContext.getSharedPreferences(OTA_PACKAGE_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        edit.putBoolean("updateFound", updateFound);
        edit.putString("name", name);
        edit.putString("updateToVersion", updateToVersion);
        edit.putString("md5", md5);
        edit.putLong("size", size);
        edit.putInt("level", level);
        edit.putInt("needBackup", needBackup);
        edit.putString("downloadUrl", downloadUrl);
        edit.putString("mOtaPackageLocalFile", mOtaPackageLocalFile);
        edit.putLong("mDownloadedOtaPackageSize", mDownloadedOtaPackageSize);

        edit.putString("mInstallErrorMessage", mInstallErrorMessage);
        edit.putString("mInstallResultCode", mInstallResultCode);
        edit.putString("mUpdateFromVersion", mUpdateFromVersion);
        edit.putBoolean("mUpdateResultNotifyShowed", mUpdateResultNotifyShowed);
        edit.putBoolean("mUpdateResultSendToServer", mUpdateResultSendToServer);
        edit.putBoolean("mPackageVerified", mPackageVerified);

        edit.putLong("mPackageStartDownloadTimeStamp", mPackageStartDownloadTimeStamp);
        edit.putLong("mPackageStartDelayInstallTimeStamp", mPackageStartDelayInstallTimeStamp);
        edit.putLong("mPackageStartIntallTimeStamp", mPackageStartIntallTimeStamp);

        for (String key : descMap.keySet())
        {
            edit.putString("HashMap." + key, descMap.get(key));
        }

        edit.commit();
    }

    /**
     * Rebuilds an object from the keys written by commitToPersist, using defaults that match the
     * field initializers when nothing has been saved yet.
     */
    static OtaPackageInfo fromSharedPrefs(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(OTA_PACKAGE_PREFERENCE_NAME,
            Context.MODE_PRIVATE);

        OtaPackageInfo info = new OtaPackageInfo(context);

        info.updateFound = sharedPreferences.getBoolean("updateFound", false);
        info.name = sharedPreferences.getString("name", null);
        info.updateToVersion = sharedPreferences.getString("updateToVersion", null);
        info.md5 = sharedPreferences.getString("md5", null);
        info.size = sharedPreferences.getLong("size", 0);
        info.level = sharedPreferences.getInt("level", 0);
        info.needBackup = sharedPreferences.getInt("needBackup", 0);
        info.downloadUrl = sharedPreferences.getString("downloadUrl", null);
        info.mOtaPackageLocalFile = sharedPreferences.getString("mOtaPackageLocalFile", null);
        info.mDownloadedOtaPackageSize = sharedPreferences.getLong("mDownloadedOtaPackageSize", 0);
        info.mInstallErrorMessage = sharedPreferences.getString("mInstallErrorMessage", "");
        info.mInstallResultCode = sharedPreferences.getString("mInstallResultCode", "0");
        info.mUpdateFromVersion = sharedPreferences.getString("mUpdateFromVersion", "");
        info.mUpdateResultNotifyShowed = sharedPreferences.getBoolean("mUpdateResultNotifyShowed", false);
        info.mUpdateResultSendToServer = sharedPreferences.getBoolean("mUpdateResultSendToServer", true);
        info.mPackageVerified = sharedPreferences.getBoolean("mPackageVerified", false);

        info.mPackageStartDownloadTimeStamp = sharedPreferences.getLong("mPackageStartDownloadTimeStamp", 0);
        info.mPackageStartDelayInstallTimeStamp = sharedPreferences.getLong("mPackageStartDelayInstallTimeStamp", 0);
        info.mPackageStartIntallTimeStamp = sharedPreferences.getLong("mPackageStartIntallTimeStamp", 0);

        // Descriptions are found by scanning every key for the "HashMap." prefix, since their
        // language keys are not known in advance.
        Map<String, ?> all = sharedPreferences.getAll();
        for (String key : all.keySet())
        {
            if (key.startsWith("HashMap."))
            {
                String descKey = key.substring("HashMap.".length());
                info.descMap.put(descKey, sharedPreferences.getString(key, "fromeSharedPrefs"));
            }
        }

        return info;
    }

    public String getmUpdateFromVersion()
    {
        return mUpdateFromVersion;
    }

    public void setmUpdateFromVersion(String mUpdateFromVersion)
    {
        this.mUpdateFromVersion = mUpdateFromVersion;
    }

    public long getmDownloadedOtaPackageSize()
    {
        return mDownloadedOtaPackageSize;
    }

    public void setmDownloadedOtaPackageSize(long mDownloadedOtaPackageSize)
    {
        this.mDownloadedOtaPackageSize = mDownloadedOtaPackageSize;
    }

    /**
     * True when the trimmed current-language description, with any install warning removed, is
     * wrapped in <html> and </html>.
     */
    public boolean isShowUpdateNoticeUsingHtmlAndNoTitle()
    {
        boolean ret = false;
        String desp = getDescpOfCurrentLang();
        if (desp != null)
        {
            ret = (desp.trim().startsWith("<html>") && desp.trim().endsWith("</html>"));
        }

        return ret;
    }

    public boolean isDownloadFinished()
    {
        // Complete only when the downloaded byte count equals size exactly and the local file
        // exists; a partial or larger count returns false.
        if ((size == mDownloadedOtaPackageSize)
                && FileUtil.fileExsit(this.mOtaPackageLocalFile))
        {
            return true;
        }

        return false;
    }

    public boolean isLegal()
    {
        Mylog.d("size=" + size);
        // An offer is usable only with a nonzero size and a nonempty download URL. size stays 0
        // when its tag was missing or not a number.
        return ((size != 0) && (downloadUrl != null) && (downloadUrl.length() > 0));
    }

    public long getmPackageStartDownloadTimeStamp()
    {
        return mPackageStartDownloadTimeStamp;
    }

    public long getmPackageStartIntallTimeStamp()
    {
        return mPackageStartIntallTimeStamp;
    }

    public long getmPackageStartDelayInstallTimeStamp()
    {
        return mPackageStartDelayInstallTimeStamp;
    }

    public void setmPackageStartDownloadTimeStamp(long mPackageStartDownloadTimeStamp)
    {
        this.mPackageStartDownloadTimeStamp = mPackageStartDownloadTimeStamp;
    }

    public void setmPackageStartDelayInstallTimeStamp(long mPackageStartDelayInstallTimeStamp)
    {
        this.mPackageStartDelayInstallTimeStamp = mPackageStartDelayInstallTimeStamp;
    }

    public void setmPackageStartIntallTimeStamp(long mPackageStartIntallTimeStamp)
    {
        this.mPackageStartIntallTimeStamp = mPackageStartIntallTimeStamp;
    }
}
