/*
 * Reads the contact data from its config object. All three keys are required, so one missing key
 * makes getString throw JSONException, and no partial ContactInfo is returned.
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contact data of the config (contacts page and WhatsApp card).
 */
public class ContactInfo {

    public String siteUrl;
    public String mailAddress;
    public String whatsappNumber;

    static ContactInfo fromJson(JSONObject json) throws JSONException {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.siteUrl = json.getString("siteUrl");
        contactInfo.mailAddress = json.getString("mailAddress");
        contactInfo.whatsappNumber = json.getString("whatsappNumber");
        return contactInfo;
    }
}
