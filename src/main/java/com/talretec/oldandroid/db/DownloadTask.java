/*
 * A plain data holder for one DOWNLOAD_TASK row, with one field per column. All fields are boxed,
 * so a null is written as SQL NULL and read back as null. DownloadTaskDao.readEntity uses the
 * all-args constructor, and the no-args one lets code build a task field by field through the
 * setters.
 */
package com.talretec.oldandroid.db;

/**
 * Entity stored by DownloadTaskDao in table DOWNLOAD_TASK. Serializable, so a task can travel in an
 * intent extra.
 */
public class DownloadTask implements java.io.Serializable {

    /**
     * Null until the row is inserted; DownloadTaskDao then sets it to the new row id.
     */
    private Long id;
    private String share_link;
    private String download_url;
    private String filename;
    private String secret_key;
    private String cover_url;
    /**
     * Stored as an INTEGER column, read back with getLong.
     */
    private Long total_size;
    /**
     * 1 running, 2 paused, 3 done.
     */
    private Integer state;

    public DownloadTask() {
    }

    /**
     * Argument order matches the column order that DownloadTaskDao.readEntity passes, from 0 (id)
     * to 7 (state).
     */
    public DownloadTask(Long id, String share_link, String download_url, String filename, String secret_key, String cover_url, Long total_size, Integer state) {
        this.id = id;
        this.share_link = share_link;
        this.download_url = download_url;
        this.filename = filename;
        this.secret_key = secret_key;
        this.cover_url = cover_url;
        this.total_size = total_size;
        this.state = state;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getShare_link() {
        return share_link;
    }

    public void setShare_link(String share_link) {
        this.share_link = share_link;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public void setSecret_key(String secret_key) {
        this.secret_key = secret_key;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public Long getTotal_size() {
        return total_size;
    }

    public void setTotal_size(Long total_size) {
        this.total_size = total_size;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

}
