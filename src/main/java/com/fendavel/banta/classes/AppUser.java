/*
 * Plain holder in which every field starts null and each getter returns what its setter stored.
 * DatabaseHelper.setUser reads every getter and puts the values into the update body, using userId
 * only in the path. Because org.json drops keys set to null, unset fields are left out of the
 * request.
 */
package com.fendavel.banta.classes;

/**
 * The signed-in user's profile as sent by DatabaseHelper.setUser.
 */
public class AppUser {

    /**
     * Becomes part of the path user/<userId>/update; a null id gives "user/null/update".
     */
    private String userId;
    private String name;
    private String imageThumbnail;
    private String status;
    private String mobile;
    private String countryCode;
    /**
     * Sent as "verify_code" along with the profile fields.
     */
    private String verifyCode;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
