package com.melnetro.qbeta.app;

import com.melnetro.qbeta.DefectSubmitionActivity;

import java.io.File;
import java.util.List;

/**
 * General-purpose row model shared by many lists (lots, defects, comments, e-mails, VSN figures,
 * fabric rolls). Each screen fills only the fields it shows; the others stay null or 0.
 */
public class Information {

    private String actual;
    private String apiCallsCount;
    private String auditCode;
    private String brandId;
    private String brandName;
    private String caption;
    private String code;
    private String color;
    private String colorId;
    private String colors;
    private String comments;
    private String completed;
    private String critical;
    private String date;
    private String dateTime;
    private String days;
    private String defectArea;
    private String defectAreaId;
    private String defectCode;
    private String defectCodeId;
    private String defectIndex;
    private String defectName;
    private String defectNature;
    private String defects;
    private String defectType;
    private String defectTypeId;
    private String delayed;
    private String email;
    private String emailId;
    private String endDate;
    private String etd;
    private File fAuditDir;
    private String fileName;
    private String filesCount;
    private String fly;
    private String given;
    private String grade;
    private String holes;
    private int iCompletedAudits;
    private Integer id;
    private int iLeftAudits;
    private String index;
    private String inspectedSamples;
    private int iSizePosition;
    private int iTotalAudits;
    private String line;
    private String lineItemId;
    private String lineItems;
    private String logo;
    private String lotIndex;
    private String lotNo;
    private String lotSize;
    private String major;
    private String mandatory;
    private String mentionIds;
    private String mentions;
    private String minor;
    private String month;
    private String name;
    private String nature;
    private String onTime;
    private String orderNo;
    private String orderQty;
    private String other;
    private String otp;
    private String outOf;
    private String panel;
    private Integer parentId;
    private String path;
    private String pending;
    private String pendingSamples;
    private String pic;
    private String picture;
    private List<DefectSubmitionActivity.Pictures> pictures;
    private String po;
    private String poId;
    private String point;
    private String pos;
    private Integer position;
    private String realComments;
    private String reference;
    private String result;
    private String rollNo;
    private String sampleNo;
    private String sampleSize;
    private String sCompletedAudits;
    private String similarDefects;
    private String size;
    private String sizeId;
    private String sizes;
    private String sLeftAudits;
    private String slubs;
    private String stage;
    private String stageId;
    private String stains;
    private String startDate;
    private String sTotalAudits;
    private String style;
    private String styleId;
    private String targetDate;
    private String text;
    private String ticket;
    private String title;
    private String totalSamples;
    private String type;
    private String userId;
    private String value;
    private String vendor;
    private String vendorId;
    private String width;
    private String withIn;
    private String year;

    public String getActual() {
        return actual;
    }

    public void setActual(String actual) {
        this.actual = actual;
    }

    public String getApiCallsCount() {
        return apiCallsCount;
    }

    public void setApiCallsCount(String apiCallsCount) {
        this.apiCallsCount = apiCallsCount;
    }

    public String getAuditCode() {
        return auditCode;
    }

    public void setAuditCode(String auditCode) {
        this.auditCode = auditCode;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColorId() {
        return colorId;
    }

    public void setColorId(String colorId) {
        this.colorId = colorId;
    }

    public String getColors() {
        return colors;
    }

    public void setColors(String colors) {
        this.colors = colors;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCompleted() {
        return completed;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public String getCritical() {
        return critical;
    }

    public void setCritical(String critical) {
        this.critical = critical;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getDefectArea() {
        return defectArea;
    }

    public void setDefectArea(String defectArea) {
        this.defectArea = defectArea;
    }

    public String getDefectAreaId() {
        return defectAreaId;
    }

    public void setDefectAreaId(String defectAreaId) {
        this.defectAreaId = defectAreaId;
    }

    public String getDefectCode() {
        return defectCode;
    }

    public void setDefectCode(String defectCode) {
        this.defectCode = defectCode;
    }

    public String getDefectCodeId() {
        return defectCodeId;
    }

    public void setDefectCodeId(String defectCodeId) {
        this.defectCodeId = defectCodeId;
    }

    public String getDefectIndex() {
        return defectIndex;
    }

    public void setDefectIndex(String defectIndex) {
        this.defectIndex = defectIndex;
    }

    public String getDefectName() {
        return defectName;
    }

    public void setDefectName(String defectName) {
        this.defectName = defectName;
    }

    public String getDefectNature() {
        return defectNature;
    }

    public void setDefectNature(String defectNature) {
        this.defectNature = defectNature;
    }

    public String getDefects() {
        return defects;
    }

    public void setDefects(String defects) {
        this.defects = defects;
    }

    public String getDefectType() {
        return defectType;
    }

    public void setDefectType(String defectType) {
        this.defectType = defectType;
    }

    public String getDefectTypeId() {
        return defectTypeId;
    }

    public void setDefectTypeId(String defectTypeId) {
        this.defectTypeId = defectTypeId;
    }

    public String getDelayed() {
        return delayed;
    }

    public void setDelayed(String delayed) {
        this.delayed = delayed;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEtd() {
        return etd;
    }

    public void setEtd(String etd) {
        this.etd = etd;
    }

    public File getFAuditDir() {
        return fAuditDir;
    }

    public void setFAuditDir(File fAuditDir) {
        this.fAuditDir = fAuditDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilesCount() {
        return filesCount;
    }

    public void setFilesCount(String filesCount) {
        this.filesCount = filesCount;
    }

    public String getFly() {
        return fly;
    }

    public void setFly(String fly) {
        this.fly = fly;
    }

    public String getGiven() {
        return given;
    }

    public void setGiven(String given) {
        this.given = given;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getHoles() {
        return holes;
    }

    public void setHoles(String holes) {
        this.holes = holes;
    }

    public int getICompletedAudits() {
        return iCompletedAudits;
    }

    public void setICompletedAudits(int iCompletedAudits) {
        this.iCompletedAudits = iCompletedAudits;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getILeftAudits() {
        return iLeftAudits;
    }

    public void setILeftAudits(int iLeftAudits) {
        this.iLeftAudits = iLeftAudits;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getInspectedSamples() {
        return inspectedSamples;
    }

    public void setInspectedSamples(String inspectedSamples) {
        this.inspectedSamples = inspectedSamples;
    }

    public int getISizePosition() {
        return iSizePosition;
    }

    public void setISizePosition(int iSizePosition) {
        this.iSizePosition = iSizePosition;
    }

    public int getITotalAudits() {
        return iTotalAudits;
    }

    public void setITotalAudits(int iTotalAudits) {
        this.iTotalAudits = iTotalAudits;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getLineItemId() {
        return lineItemId;
    }

    public void setLineItemId(String lineItemId) {
        this.lineItemId = lineItemId;
    }

    public String getLineItems() {
        return lineItems;
    }

    public void setLineItems(String lineItems) {
        this.lineItems = lineItems;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLotIndex() {
        return lotIndex;
    }

    public void setLotIndex(String lotIndex) {
        this.lotIndex = lotIndex;
    }

    public String getLotNo() {
        return lotNo;
    }

    public void setLotNo(String lotNo) {
        this.lotNo = lotNo;
    }

    public String getLotSize() {
        return lotSize;
    }

    public void setLotSize(String lotSize) {
        this.lotSize = lotSize;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMandatory() {
        return mandatory;
    }

    public void setMandatory(String mandatory) {
        this.mandatory = mandatory;
    }

    public String getMentionIds() {
        return mentionIds;
    }

    public void setMentionIds(String mentionIds) {
        this.mentionIds = mentionIds;
    }

    public String getMentions() {
        return mentions;
    }

    public void setMentions(String mentions) {
        this.mentions = mentions;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNature() {
        return nature;
    }

    public void setNature(String nature) {
        this.nature = nature;
    }

    public String getOnTime() {
        return onTime;
    }

    public void setOnTime(String onTime) {
        this.onTime = onTime;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(String orderQty) {
        this.orderQty = orderQty;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getOutOf() {
        return outOf;
    }

    public void setOutOf(String outOf) {
        this.outOf = outOf;
    }

    public String getPanel() {
        return panel;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPending() {
        return pending;
    }

    public void setPending(String pending) {
        this.pending = pending;
    }

    public String getPendingSamples() {
        return pendingSamples;
    }

    public void setPendingSamples(String pendingSamples) {
        this.pendingSamples = pendingSamples;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public List<DefectSubmitionActivity.Pictures> getPictures() {
        return pictures;
    }

    public void setPictures(List<DefectSubmitionActivity.Pictures> pictures) {
        this.pictures = pictures;
    }

    public String getPo() {
        return po;
    }

    public void setPo(String po) {
        this.po = po;
    }

    public String getPoId() {
        return poId;
    }

    public void setPoId(String poId) {
        this.poId = poId;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getRealComments() {
        return realComments;
    }

    public void setRealComments(String realComments) {
        this.realComments = realComments;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getRollNo() {
        return rollNo;
    }

    public void setRollNo(String rollNo) {
        this.rollNo = rollNo;
    }

    public String getSampleNo() {
        return sampleNo;
    }

    public void setSampleNo(String sampleNo) {
        this.sampleNo = sampleNo;
    }

    public String getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(String sampleSize) {
        this.sampleSize = sampleSize;
    }

    public String getSCompletedAudits() {
        return sCompletedAudits;
    }

    public void setSCompletedAudits(String sCompletedAudits) {
        this.sCompletedAudits = sCompletedAudits;
    }

    public String getSimilarDefects() {
        return similarDefects;
    }

    public void setSimilarDefects(String similarDefects) {
        this.similarDefects = similarDefects;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSizeId() {
        return sizeId;
    }

    public void setSizeId(String sizeId) {
        this.sizeId = sizeId;
    }

    public String getSizes() {
        return sizes;
    }

    public void setSizes(String sizes) {
        this.sizes = sizes;
    }

    public String getSLeftAudits() {
        return sLeftAudits;
    }

    public void setSLeftAudits(String sLeftAudits) {
        this.sLeftAudits = sLeftAudits;
    }

    public String getSlubs() {
        return slubs;
    }

    public void setSlubs(String slubs) {
        this.slubs = slubs;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getStageId() {
        return stageId;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public String getStains() {
        return stains;
    }

    public void setStains(String stains) {
        this.stains = stains;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getSTotalAudits() {
        return sTotalAudits;
    }

    public void setSTotalAudits(String sTotalAudits) {
        this.sTotalAudits = sTotalAudits;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getStyleId() {
        return styleId;
    }

    public void setStyleId(String styleId) {
        this.styleId = styleId;
    }

    public String getTargetDate() {
        return targetDate;
    }

    public void setTargetDate(String targetDate) {
        this.targetDate = targetDate;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTotalSamples() {
        return totalSamples;
    }

    public void setTotalSamples(String totalSamples) {
        this.totalSamples = totalSamples;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getWithIn() {
        return withIn;
    }

    public void setWithIn(String withIn) {
        this.withIn = withIn;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
