/*
 * Holds one upload record: a local file's path and size, where its encrypted copy and key live,
 * its hash and working directory, plus video metadata such as URL, category, price, duration and
 * frame size. UploadTaskDao builds it through the full constructor when reading a row and reads it
 * through the getters when binding an insert or update, so each field lines up with one column of
 * the UPLOAD_TASK table.
 */
package com.talretec.oldandroid.db;

public class UploadTask {
    /**
     * Null until the row is inserted; UploadTaskDao leaves a null id unbound so the table's
     * AUTOINCREMENT key is used, then writes the new SQLite row id back here.
     */
    private Long id;

    private String filepath;

    private long filesize;

    /**
     * 加密之后的文件地址
     */
    private String encrypt_path;
    /**
     * 加密之后的文件秘钥
     */
    private String encrypt_key;
    /**
     * 文件哈希
     */
    private String file_hash;
    /**
     * 文件的工作目录
     */
    private String work_dir;
    /**
     * 文件的后缀名称
     */
    private String video_suffix;

    /**
     * Persisted as epoch milliseconds through getTime(), so it must be non-null before the DAO
     * binds this entity, or the bind throws a NullPointerException.
     */
    private java.util.Date createDate;
    /**
     * 视频链接
     */
    private String url;
    /**
     * 分类id
     */
    private int category_id;
    /**
     * 价格
     */
    private int price;
    /**
     * 视频的时长
     */
    private int duration;
    /**
     * 视频的帧宽度
     */
    private int videowidth;
    /**
     * 视频的帧高度
     */
    private int videoheight;
    /**
     * Argument order matches the cursor column order 0 to 14 that UploadTaskDao.readEntity passes
     * in, so adding or moving a field means changing both together.
     */
    public UploadTask(Long id, String filepath, long filesize,
            String encrypt_path, String encrypt_key,
            String file_hash, String work_dir,
            String video_suffix, java.util.Date createDate,
            String url, int category_id, int price, int duration,
            int videowidth, int videoheight) {
        this.id = id;
        this.filepath = filepath;
        this.filesize = filesize;
        this.encrypt_path = encrypt_path;
        this.encrypt_key = encrypt_key;
        this.file_hash = file_hash;
        this.work_dir = work_dir;
        this.video_suffix = video_suffix;
        this.createDate = createDate;
        this.url = url;
        this.category_id = category_id;
        this.price = price;
        this.duration = duration;
        this.videowidth = videowidth;
        this.videoheight = videoheight;
    }
    /**
     * Sets only the key; the string fields stay null, the numbers stay 0 and createDate stays
     * null, so every NOT NULL string column and createDate must be set before such an object is
     * inserted.
     */
    public UploadTask(Long id) {
        this.id = id;
    }
    public UploadTask() {
    }
    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getFilepath() {
        return this.filepath;
    }
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
    public long getFilesize() {
        return this.filesize;
    }
    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }
    public String getEncrypt_path() {
        return this.encrypt_path;
    }
    public void setEncrypt_path(String encrypt_path) {
        this.encrypt_path = encrypt_path;
    }
    public String getEncrypt_key() {
        return this.encrypt_key;
    }
    public void setEncrypt_key(String encrypt_key) {
        this.encrypt_key = encrypt_key;
    }
    public String getFile_hash() {
        return this.file_hash;
    }
    public void setFile_hash(String file_hash) {
        this.file_hash = file_hash;
    }
    public String getWork_dir() {
        return this.work_dir;
    }
    public void setWork_dir(String work_dir) {
        this.work_dir = work_dir;
    }
    public String getVideo_suffix() {
        return this.video_suffix;
    }
    /**
     * The only string field whose column accepts NULL; a null here is stored as NULL, while the
     * other string fields are bound with bindString, which rejects null.
     */
    public void setVideo_suffix(String video_suffix) {
        this.video_suffix = video_suffix;
    }
    public java.util.Date getCreateDate() {
        return this.createDate;
    }
    public void setCreateDate(java.util.Date createDate) {
        this.createDate = createDate;
    }
    public String getUrl() {
        return this.url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public int getCategory_id() {
        return this.category_id;
    }
    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }
    public int getPrice() {
        return this.price;
    }
    public void setPrice(int price) {
        this.price = price;
    }
    public int getDuration() {
        return this.duration;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }
    public int getVideowidth() {
        return this.videowidth;
    }
    public void setVideowidth(int videowidth) {
        this.videowidth = videowidth;
    }
    public int getVideoheight() {
        return this.videoheight;
    }
    public void setVideoheight(int videoheight) {
        this.videoheight = videoheight;
    }
}
