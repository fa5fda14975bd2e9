/*
 * Holds one row of the brand list shown by EventListAdapterVSN: a date, counts as text, brand name
 * and id, a logo path and the vendor details as raw JSON text. Everything is kept as given, with
 * no parsing or checks here.
 */
package com.melnetro.qbeta.calendar;

public class EventModelVSN {


    /**
     * Starts as an empty string and changes only through setYear. EventListAdapterVSN passes it to
     * each row's nested vendor adapter.
     */
    String year = "";
    /**
     * These fields are package-private, so code in this package can reach them without the
     * accessors.
     */
    String Date;
    String Index;
    String Otp;
    String Pos;
    String OnTime;
    String Delayed;
    String Pending;
    String BrandName;
    String BrandId;
    /**
     * EventListAdapterVSN passes this to Glide as the source for the brand image.
     */
    String logo_jpg;
    /**
     * Raw JSON array text. EventListAdapterVSN.bind parses it into vendor rows, and each object
     * needs the keys index, otp, pos, onTime, delayed, pending, vendor and id.
     */
    String Vendors;

    public EventModelVSN(String date, String index, String otp, String pos, String onTime, String delayed, String pending, String brandName, String brandId, String logo_jpg, String vendors, String year) {
        Date = date;
        Index = index;
        Otp = otp;
        Pos = pos;
        OnTime = onTime;
        Delayed = delayed;
        Pending = pending;
        BrandName = brandName;
        BrandId = brandId;
        this.logo_jpg = logo_jpg;
        Vendors = vendors;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getIndex() {
        return Index;
    }

    public void setIndex(String index) {
        Index = index;
    }

    public String getOtp() {
        return Otp;
    }

    public void setOtp(String otp) {
        Otp = otp;
    }

    public String getPos() {
        return Pos;
    }

    public void setPos(String pos) {
        Pos = pos;
    }

    public String getOnTime() {
        return OnTime;
    }

    public void setOnTime(String onTime) {
        OnTime = onTime;
    }

    public String getDelayed() {
        return Delayed;
    }

    public void setDelayed(String delayed) {
        Delayed = delayed;
    }

    public String getPending() {
        return Pending;
    }

    public void setPending(String pending) {
        Pending = pending;
    }

    public String getBrandName() {
        return BrandName;
    }

    public void setBrandName(String brandName) {
        BrandName = brandName;
    }

    public String getBrandId() {
        return BrandId;
    }

    public void setBrandId(String brandId) {
        BrandId = brandId;
    }

    public String getLogo_jpg() {
        return logo_jpg;
    }

    public void setLogo_jpg(String logo_jpg) {
        this.logo_jpg = logo_jpg;
    }

    public String getVendors() {
        return Vendors;
    }

    public void setVendors(String vendors) {
        Vendors = vendors;
    }
}
