/*
 * Mutable holder filled field by field while an event is composed. Nothing is checked or converted
 * here, so times and coordinates stay exactly the text the caller set, and readers parse them.
 * groupId has a setter only.
 */
package com.fendavel.banta.classes;

import java.util.ArrayList;

/**
 * An event being created. Times are whole seconds since the epoch as text.
 */
public class Event {

    private String name;
    private String ownerId;
    private String groupId;
    /**
     * Whole seconds as text; no check that it comes before endTime.
     */
    private String startTime;
    private String endTime;
    private String location;
    /**
     * Coordinates are kept as text with no range check.
     */
    private String locationLat;
    private String locationLon;
    private String imageUrl;
    /**
     * Raw list: the element type is not fixed here, and the getter hands out the stored list
     * itself, so changes to it show up in the event.
     */
    private ArrayList usersArray;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationLat() {
        return locationLat;
    }

    public void setLocationLat(String locationLat) {
        this.locationLat = locationLat;
    }

    public String getLocationLon() {
        return locationLon;
    }

    public void setLocationLon(String locationLon) {
        this.locationLon = locationLon;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Sent as "user_responses".
     */
    public ArrayList getUsersArray() {
        return usersArray;
    }

    public void setUsersArray(ArrayList usersArray) {
        this.usersArray = usersArray;
    }
}
