/*
 * Carries the inputs of one video post as a single object: a Context, a developer key, two S3
 * credentials, three nico settings, and the post's title, nickname and meta tags. All ten values
 * arrive through the constructor and can later be replaced one by one through the matching
 * setters. Nothing is checked or derived, so null or empty values pass straight through to whoever
 * reads them.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;

import java.io.Serializable;

public class PostVideoData implements Serializable{
    /**
     * Held by reference for as long as this object is kept, which keeps that Context reachable
     * too.
     */
    private Context context;
    private String dev_key;
    private String s3_access_key;
    private String s3_secret_key;
    private String nico_client_id;
    private String nico_client_secret;
    private String nico_callback_url;
    private String title;
    private String nickname;
    /**
     * Stored as one string; any splitting into separate tags is left to the reader.
     */
    private String metaTags;

    /**
     * Nine of the ten parameters are Strings, so the compiler cannot catch two arguments passed in
     * swapped order; callers must follow the declared order exactly.
     */
    public PostVideoData(Context context, String dev_key, String s3_access_key, String s3_secret_key, String nico_client_id, String nico_client_secret, String nico_callback_url, String title, String nickname, String metaTags) {
        this.context = context;
        this.dev_key = dev_key;
        this.s3_access_key = s3_access_key;
        this.s3_secret_key = s3_secret_key;
        this.nico_client_id = nico_client_id;
        this.nico_client_secret = nico_client_secret;
        this.nico_callback_url = nico_callback_url;
        this.title = title;
        this.nickname = nickname;
        this.metaTags = metaTags;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getDev_key() {
        return dev_key;
    }

    public void setDev_key(String dev_key) {
        this.dev_key = dev_key;
    }

    public String getS3_access_key() {
        return s3_access_key;
    }

    public void setS3_access_key(String s3_access_key) {
        this.s3_access_key = s3_access_key;
    }

    public String getS3_secret_key() {
        return s3_secret_key;
    }

    public void setS3_secret_key(String s3_secret_key) {
        this.s3_secret_key = s3_secret_key;
    }

    public String getNico_client_id() {
        return nico_client_id;
    }

    public void setNico_client_id(String nico_client_id) {
        this.nico_client_id = nico_client_id;
    }

    public String getNico_client_secret() {
        return nico_client_secret;
    }

    public void setNico_client_secret(String nico_client_secret) {
        this.nico_client_secret = nico_client_secret;
    }

    public String getNico_callback_url() {
        return nico_callback_url;
    }

    public void setNico_callback_url(String nico_callback_url) {
        this.nico_callback_url = nico_callback_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMetaTags() {
        return metaTags;
    }

    public void setMetaTags(String metaTags) {
        this.metaTags = metaTags;
    }
}
