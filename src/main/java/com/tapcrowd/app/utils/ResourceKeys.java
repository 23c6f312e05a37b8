/*
 * Holds the label keys of the ask-a-question form; each value is the key of a string resource, not
 * the text shown. A constant can be renamed freely. Changing a value needs a string resource with
 * the new key, or the label lookup will no longer find its text. The private constructor stops the
 * class from being instantiated; it only holds constants.
 */
package com.tapcrowd.app.utils;

/**
 * Keys of the app's labels (string resources, read through resources.ResourceStrings).
 */
public final class ResourceKeys {

    public static final String menuSend = "askquestion_send";
    public static final String emptyNameAndCompany = "askquestion_empty_name_company";
    public static final String emptyName = "askquestion_empty_name";
    public static final String emptyCompany = "askquestion_empty_company";
    public static final String emptyNameAndCompanyAnonymous = "askquestion_empty_name_company_anonymous";
    public static final String emptyQuestion = "askquestion_empty_question";
    public static final String loginRequired = "askquestion_login_required";
    public static final String allSpeakers = "askquestion_all_speakers";
    public static final String firstNameLabel = "askquestion_name";
    public static final String companyLabel = "askquestion_company";
    public static final String anonymousNameLabel = "askquestion_name_optional";
    public static final String anonymousCompanyLabel = "askquestion_company_optional";
    public static final String speakersDialogTitle = "askquestion_speakers";
    public static final String speakerLabel = "askquestion_speaker";
    public static final String postAnonymouslyLabel = "askquestion_post_anonymously";
    public static final String questionHint = "askquestion_question_hint";

    private ResourceKeys() {
    }
}
