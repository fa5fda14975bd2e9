/*
 * Holds one calendar event together with its audit details, as plain fields with one getter and
 * one setter each. Three constructors fill it. Two take the event's date, start and end time, name
 * and the full audit field set, and differ only in whether an Audits object is also stored; the
 * third takes just the date, times, name and an image int. Nothing is validated or computed:
 * values are kept as given. Fields a constructor doesn't set stay null, or 0 for iDefectsAllowed.
 */
package com.melnetro.qbeta.calendar;

import com.melnetro.qbeta.models.Audits;

public class EventModel {

    /**
     * Event date, start time, end time and name; these are the only fields every constructor sets.
     */
    private String strDate, strStartTime, strEndTime, strName;

    /**
     * Separate from audits below: this is a String passed to the audit constructors, while audits
     * is an Audits object. It stays null after the short constructor.
     */
    private String audit;

    /**
     * Package-private, so code in this package can read or replace it without the accessors. Only
     * the first constructor fills it; the others leave it null.
     */
    Audits audits;

    public Audits getAudits() {
        return audits;
    }

    /**
     * Lets an event built by the second or the short constructor get an Audits object later;
     * getAudits returns whatever was stored here, null included.
     */
    public void setAudits(Audits audits) {
        this.audits = audits;
    }


    /**
     * Audit fields. All are Strings except iDefectsAllowed, and each stays null after the short
     * constructor.
     */
    private String sAuditCode;
    private String sBrand;
    private String sVendor;
    private String sStyle;
    private String sOrderQty;
    private String sAQL;
    /**
     * sColor, sColors and sColorsWeight are three separate fields, each filled from its own
     * argument. The same holds for sSizes, sSizeSpecs and sStylesSizes.
     */
    private String sColor;
    private String sSizeSpecs;
    /**
     * The only numeric audit value; it stays 0 after the short constructor because int fields
     * default to zero.
     */
    private int iDefectsAllowed;
    private String sLogo;
    private String sStyleDetails;
    private String sStylesSizes;
    private String sColorsWeight;
    private String sStageCode;
    private String sAuditDate;
    private String sAuditStage;
    private String sInspectionLevel;
    private String sAuditStageText;
    private String sStyleComments;
    private String sReportId;

    /**
     * Set by both audit constructors and stored as given.
     */
    private String deviceId;





    /**
     * Declared apart from the other audit fields, but filled by the same two constructors.
     */
    private String sPos;
    private String sSeason;
    private String sSizes;
    private String sColors;
    private String sETDReqd;
    private String sSampleSize;

    /**
     * The parameters come in a different order from the field declarations, and all but
     * iDefectsAllowed are Strings. Two swapped string arguments therefore compile and land in the
     * wrong fields. For example, the argument after audit goes to sAuditCode and the next one to
     * sSampleSize.
     */
    public EventModel(Audits audits, String dateTime, String sTime, String end, String name, String audit,
                      String auditCode,
                      String sampleSize,
                      String auditStageText,
                      String brand,
                      String vendor,
                      String pos,
                      String season,
                      String style,
                      String orderQty,
                      String sizes,
                      String colors,
                      String eTDReqd,
                      String AQL,
                      String auditStage,
                      String reportId,
                      String sColor,
                      String sizeSpecs,
                      int iDefectsAllowed,
                      String logo,
                      String styleComments,
                      String sAuditDate,
                      String sStylesSizes,
                      String sColorsWeight,
                      String sStyleDetails,
                      String sStageCode,
                      String sInspectionLevel,
                      String deviceId) {

        // Audit events always start with image -1 rather than the int default 0; setImage can
        // change it later.
        image = -1;
        this.strDate = dateTime;
        // The only constructor that stores an Audits object.
        this.audits = audits;
        this.strStartTime = sTime;
        this.strEndTime = end;
        this.strName = name;
        this.audit = audit;
        this.sAuditCode = auditCode;
        this.sSampleSize = sampleSize;
        this.sAuditStageText = auditStageText;
        this.sBrand = brand;
        this.sVendor = vendor;
        this.sPos = pos;
        this.sSeason = season;
        this.sStyle = style;
        this.sOrderQty = orderQty;
        this.sSizes = sizes;
        this.sColors = colors;
        this.sETDReqd = eTDReqd;
        this.sAQL = AQL;
        this.sAuditStage = auditStage;
        this.sReportId = reportId;
        this.sColor = sColor;
        this.sSizeSpecs = sizeSpecs;
        this.iDefectsAllowed = iDefectsAllowed;
        this.sLogo = logo;
        this.sStyleComments = styleComments;
        this.sAuditDate = sAuditDate;
        this.sStylesSizes = sStylesSizes;
        this.sColorsWeight = sColorsWeight;
        this.sStyleDetails = sStyleDetails;
        this.sStageCode = sStageCode;
        this.sInspectionLevel = sInspectionLevel;
        this.deviceId = deviceId;

    }

    /**
     * Same as the constructor above minus the Audits argument, so audits stays null until
     * setAudits is called.
     */
    public EventModel(String dateTime, String sTime, String end, String name, String audit,
                      String auditCode,
                      String sampleSize,
                      String auditStageText,
                      String brand,
                      String vendor,
                      String pos,
                      String season,
                      String style,
                      String orderQty,
                      String sizes,
                      String colors,
                      String eTDReqd,
                      String AQL,
                      String auditStage,
                      String reportId,
                      String sColor,
                      String sizeSpecs,
                      int iDefectsAllowed,
                      String logo,
                      String styleComments,
                      String sAuditDate,
                      String sStylesSizes,
                      String sColorsWeight,
                      String sStyleDetails,
                      String sStageCode,
                      String sInspectionLevel,
                      String deviceId) {

        // Same -1 start as in the first constructor.
        image = -1;
        this.strDate = dateTime;
        this.strStartTime = sTime;
        this.strEndTime = end;
        this.strName = name;
        this.audit = audit;
        this.sAuditCode = auditCode;
        this.sSampleSize = sampleSize;
        this.sAuditStageText = auditStageText;
        this.sBrand = brand;
        this.sVendor = vendor;
        this.sPos = pos;
        this.sSeason = season;
        this.sStyle = style;
        this.sOrderQty = orderQty;
        this.sSizes = sizes;
        this.sColors = colors;
        this.sETDReqd = eTDReqd;
        this.sAQL = AQL;
        this.sAuditStage = auditStage;
        this.sReportId = reportId;
        this.sColor = sColor;
        this.sSizeSpecs = sizeSpecs;
        this.iDefectsAllowed = iDefectsAllowed;
        this.sLogo = logo;
        this.sStyleComments = styleComments;
        this.sAuditDate = sAuditDate;
        this.sStylesSizes = sStylesSizes;
        this.sColorsWeight = sColorsWeight;
        this.sStyleDetails = sStyleDetails;
        this.sStageCode = sStageCode;
        this.sInspectionLevel = sInspectionLevel;
        this.deviceId = deviceId;

    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Accessors for s-prefixed fields keep the prefix after get or set, so sInspectionLevel is
     * read with getsInspectionLevel; the same pattern holds for the other s- and i-prefixed
     * fields.
     */
    public String getsInspectionLevel() {
        return sInspectionLevel;
    }

    public void setsInspectionLevel(String sInspectionLevel) {
        this.sInspectionLevel = sInspectionLevel;
    }

    public String getsStyleDetails() {
        return sStyleDetails;
    }

    public void setsStyleDetails(String sStyleDetails) {
        this.sStyleDetails = sStyleDetails;
    }

    public String getsStylesSizes() {
        return sStylesSizes;
    }

    public void setsStylesSizes(String sStylesSizes) {
        this.sStylesSizes = sStylesSizes;
    }

    public String getsColorsWeight() {
        return sColorsWeight;
    }

    public void setsColorsWeight(String sColorsWeight) {
        this.sColorsWeight = sColorsWeight;
    }

    public String getsAuditDate() {
        return sAuditDate;
    }

    public void setsAuditDate(String sAuditDate) {
        this.sAuditDate = sAuditDate;
    }

    public String getsSampleSize() {
        return sSampleSize;
    }

    public void setsSampleSize(String sSampleSize) {
        this.sSampleSize = sSampleSize;
    }

    public String getsAuditStageText() {
        return sAuditStageText;
    }

    public void setsAuditStageText(String sAuditStageText) {
        this.sAuditStageText = sAuditStageText;
    }

    public String getsBrand() {
        return sBrand;
    }

    public void setsBrand(String sBrand) {
        this.sBrand = sBrand;
    }

    public String getsVendor() {
        return sVendor;
    }

    public void setsVendor(String sVendor) {
        this.sVendor = sVendor;
    }

    public String getsPos() {
        return sPos;
    }

    public void setsPos(String sPos) {
        this.sPos = sPos;
    }

    public String getsSeason() {
        return sSeason;
    }

    public void setsSeason(String sSeason) {
        this.sSeason = sSeason;
    }

    public String getsStyle() {
        return sStyle;
    }

    public void setsStyle(String sStyle) {
        this.sStyle = sStyle;
    }

    public String getsOrderQty() {
        return sOrderQty;
    }

    public void setsOrderQty(String sOrderQty) {
        this.sOrderQty = sOrderQty;
    }

    public String getsSizes() {
        return sSizes;
    }

    public void setsSizes(String sSizes) {
        this.sSizes = sSizes;
    }

    public String getsColors() {
        return sColors;
    }

    public void setsColors(String sColors) {
        this.sColors = sColors;
    }

    public String getsETDReqd() {
        return sETDReqd;
    }

    public void setsETDReqd(String sETDReqd) {
        this.sETDReqd = sETDReqd;
    }

    public String getsAQL() {
        return sAQL;
    }

    public void setsAQL(String sAQL) {
        this.sAQL = sAQL;
    }

    public String getsAuditStage() {
        return sAuditStage;
    }

    public void setsAuditStage(String sAuditStage) {
        this.sAuditStage = sAuditStage;
    }

    public String getsReportId() {
        return sReportId;
    }

    public void setsReportId(String sReportId) {
        this.sReportId = sReportId;
    }

    public String getsColor() {
        return sColor;
    }

    public void setsColor(String sColor) {
        this.sColor = sColor;
    }

    public String getsSizeSpecs() {
        return sSizeSpecs;
    }

    public void setsSizeSpecs(String sSizeSpecs) {
        this.sSizeSpecs = sSizeSpecs;
    }

    /**
     * Returns 0 for events built by the short constructor unless setiDefectsAllowed changed it.
     */
    public int getiDefectsAllowed() {
        return iDefectsAllowed;
    }

    public void setiDefectsAllowed(int iDefectsAllowed) {
        this.iDefectsAllowed = iDefectsAllowed;
    }

    public String getsLogo() {
        return sLogo;
    }

    public void setsLogo(String sLogo) {
        this.sLogo = sLogo;
    }

    public String getsStyleComments() {
        return sStyleComments;
    }

    public void setsStyleComments(String sStyleComments) {
        this.sStyleComments = sStyleComments;
    }

    public String getsAuditCode() {
        return sAuditCode;
    }

    public void setsAuditCode(String sAuditCode) {
        this.sAuditCode = sAuditCode;
    }

    /**
     * Returns the audit String, not the Audits object, which comes from getAudits.
     */
    public String getAudit() {
        return audit;
    }

    public void setAudit(String audit) {
        this.audit = audit;
    }

    public String getStrDate() {
        return strDate;
    }

    public void setStrDate(String strDate) {
        this.strDate = strDate;
    }

    public String getStrStartTime() {
        return strStartTime;
    }

    public void setStrStartTime(String strStartTime) {
        this.strStartTime = strStartTime;
    }

    public String getStrEndTime() {
        return strEndTime;
    }

    public void setStrEndTime(String strEndTime) {
        this.strEndTime = strEndTime;
    }

    public String getsStageCode() {
        return sStageCode;
    }

    public void setsStageCode(String sStageCode) {
        this.sStageCode = sStageCode;
    }

    public String getStrName() {
        return strName;
    }

    public void setStrName(String strName) {
        this.strName = strName;
    }

    /**
     * Returns -1 for audit events unless setImage changed it; for short-constructor events it
     * returns the value that constructor was given.
     */
    public int getImage() {
        return image;
    }

    /**
     * Replaces the -1 start value for audit events, or the value given to the short constructor.
     */
    public void setImage(int image) {
        this.image = image;
    }

    /**
     * Declared after the methods; Java sets it to 0 before any constructor runs, and each
     * constructor then overwrites it.
     */
    private int image;

    /**
     * Fills only the date, times, name and image. audits, audit and every audit field stay null,
     * iDefectsAllowed stays 0, and image takes the argument as given, with no -1 default.
     */
    public EventModel(String dateTime, String sTime, String end, String name, int image) {
        this.strDate = dateTime;
        this.strStartTime = sTime;
        this.strEndTime = end;
        this.strName = name;
        this.image = image;
    }

}
