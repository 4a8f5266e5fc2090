/*
 * Holds one mutable notice with text fields and coordinate arrays, and turns its first coordinate
 * pair into a map point through createPoint. The copy constructor copies field references, so the
 * copy shares the latitude and longitude arrays with the original: a scalar setLatitude or
 * setLongitude on either one changes both. The scalar setters write into index 0 of whatever array
 * is current, while the array setters replace the array. If an array is set to null or to an empty
 * array, createPoint and the underscore getters throw.
 */
package de.calvania.specialpro.models.elwis;

public class ElwisEvent {

    private int id;
    private String messageTitle;
    private String from;
    private String author;
    private String source;
    private String countryCode;
    private String numMessage;
    private String messageBody;
    private String dateIssue;
    private String timeIssue;
    private String targetGroupCode;
    private String direction;
    private String messageValidFrom;
    private String messageValidExpire;
    private String details;
    private String furtherInformation;

    /**
     * Index 0 holds the coordinate that createPoint and the underscore getters read. Index 1 is
     * never read in this class.
     */
    private double[] latitude = new double[2];
    private double[] longitude = new double[2];

    private String latString;
    private String lonString;

    public ElwisEvent() {}
    /**
     * Copies every field, including latString and lonString, but assigns the arrays by reference
     * and does not clone them.
     */
    public ElwisEvent(ElwisEvent elwisEvent) {
        this.longitude = elwisEvent.longitude;
        this.id = elwisEvent.id;
        this.messageTitle = elwisEvent.messageTitle;
        this.from = elwisEvent.from;
        this.author = elwisEvent.author;
        this.source = elwisEvent.source;
        this.countryCode = elwisEvent.countryCode;
        this.numMessage = elwisEvent.numMessage;
        this.messageBody = elwisEvent.messageBody;
        this.dateIssue = elwisEvent.dateIssue;
        this.timeIssue = elwisEvent.timeIssue;
        this.targetGroupCode = elwisEvent.targetGroupCode;
        this.direction = elwisEvent.direction;
        this.messageValidFrom = elwisEvent.messageValidFrom;
        this.messageValidExpire = elwisEvent.messageValidExpire;
        this.details = elwisEvent.details;
        this.furtherInformation = elwisEvent.furtherInformation;
        this.latitude = elwisEvent.latitude;
        this.latString = elwisEvent.latString;
        this.lonString = elwisEvent.lonString;
    }

    /**
     * Takes longitude as the first argument and latitude as the last. latString and lonString are
     * not set here, so they stay null.
     */
    public ElwisEvent(double[] longitude, int id, String messageTitle, String from, String author, String source,
                      String countryCode, String numMessage, String messageBody, String dateIssue, String timeIssue,
                      String targetGroupCode, String direction, String messageValidFrom, String messageValidExpire, String details,
                      String furtherInformation, double[] latitude) {
        this.longitude = longitude;
        this.id = id;
        this.messageTitle = messageTitle;
        this.from = from;
        this.author = author;
        this.source = source;
        this.countryCode = countryCode;
        this.numMessage = numMessage;
        this.messageBody = messageBody;
        this.dateIssue = dateIssue;
        this.timeIssue = timeIssue;
        this.targetGroupCode = targetGroupCode;
        this.direction = direction;
        this.messageValidFrom = messageValidFrom;
        this.messageValidExpire = messageValidExpire;
        this.details = details;
        this.furtherInformation = furtherInformation;
        this.latitude = latitude;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getNumMessage() {
        return numMessage;
    }

    public void setNumMessage(String numMessage) {
        this.numMessage = numMessage;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getDateIssue() {
        return dateIssue;
    }

    public void setDateIssue(String dateIssue) {
        this.dateIssue = dateIssue;
    }

    public String getTimeIssue() {
        return timeIssue;
    }

    public void setTimeIssue(String timeIssue) {
        this.timeIssue = timeIssue;
    }

    public String getTargetGroupCode() {
        return targetGroupCode;
    }

    public void setTargetGroupCode(String targetGroupCode) {
        this.targetGroupCode = targetGroupCode;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getMessageValidFrom() {
        return messageValidFrom;
    }

    public void setMessageValidFrom(String messageValidFrom) {
        this.messageValidFrom = messageValidFrom;
    }

    public String getMessageValidExpire() {
        return messageValidExpire;
    }

    public void setMessageValidExpire(String messageValidExpire) {
        this.messageValidExpire = messageValidExpire;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getFurtherInformation() {
        return furtherInformation;
    }

    public void setFurtherInformation(String furtherInformation) {
        this.furtherInformation = furtherInformation;
    }

    /**
     * The returned point keeps a reference to this same event, not a copy, so later setter calls
     * are visible through getElwisEvent. The coordinates are copied once, at creation.
     */
    public ElwisPoint createPoint() {
        return new ElwisPoint(latitude[0], longitude[0], this);
    }

    public double[] getLatitude() {
        return latitude;
    }

    /**
     * Writes index 0 of the current array, which may be an array shared with another event after a
     * copy.
     */
    public void setLatitude(double latitude) {
        this.latitude[0] = latitude;
    }

    public double getLatitude_() {
        return latitude[0];
    }

    /**
     * Replaces the whole array. The array passed in is stored as it is, so later changes the
     * caller makes to it also show here.
     */
    public void setLatitude(double[] latitude) {
        this.latitude = latitude;
    }

    public double[] getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude[0] = longitude;
    }

    public double getLongitude_() {
        return longitude[0];
    }

    public void setLongitude(double[] longitude) {
        this.longitude = longitude;
    }

    public String getLonString() {
        return latString;
    }

    public void setLonString(String latString) {
        this.latString = latString;
    }

    public String getLatString() {
        return lonString;
    }

    public void setLatString(String lonString) {
        this.lonString = lonString;
    }
}
