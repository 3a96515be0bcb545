/*
 * Holds the UPnP metadata of one media item as eight string fields. The constructor and clear set
 * every field to an empty string, so a new or cleared object returns "" rather than null. copyFrom
 * copies another instance field by field, or clears this one when given null.
 */
package com.huawei.android.dlna.player.localplayermanager;

public class MediaDetails {
    // attributes for UPnP XML
     private String miMimeType;
    private String miURI;
    private String miTitle;
    private String miDate;
    private String miArtist;
    private String miAlbum;
    private String miAlbumUri;
    private String miNodeId;

    public MediaDetails(){
        setMimeType("");
        setURI("");
        setTitle("");
        setDate("");
        setArtist("");
        setAlbum("");
        setAlbumUri("");
        setNodeId("");
    }

    /**
     * A null source clears this object instead of failing, so callers can copy from an absent
     * item; strings are shared with the source, which is harmless since they are immutable.
     */
    public void copyFrom(MediaDetails toPlay) {
        if (toPlay == null) {
            clear();
        } else {
            setMimeType(toPlay.getMimeType());
            setURI(toPlay.getURI());
            setTitle(toPlay.getTitle());
            setDate(toPlay.getDate());
            setArtist(toPlay.getArtist());
            setAlbum(toPlay.getAlbum());
            setAlbumUri(toPlay.getAlbumUri());
            setNodeId(toPlay.getNodeId());
        }
    }

    /**
     * Same resets as the constructor; the two must list the same fields when one is added.
     */
    private void clear() {
        setMimeType("");
        setURI("");
        setTitle("");
        setDate("");
        setArtist("");
        setAlbum("");
        setAlbumUri("");
        setNodeId("");
    }

    ////for UPnP metadata
    public void setMimeType(String mimeType) {
        // Setters store values as given, null included, so getters can return null after a set.
        miMimeType = mimeType;
    }

    public String getMimeType() {
        return miMimeType;
    }

    public void setURI(String uri) {
        miURI = uri;
    }

    public String getURI() {
        return miURI;
    }

    public void setTitle(String title) {
        miTitle = title;
    }

    public String getTitle() {
        return miTitle;
    }

    public void setDate(String date) {
        miDate = date;
    }

    public String getDate() {
        return miDate;
    }

    public void setArtist(String artist) {
        miArtist = artist;
    }

    public String getArtist() {
        return miArtist;
    }

    public void setAlbum(String album) {
        miAlbum = album;
    }

    public String getAlbum() {
        return miAlbum;
    }

    public void setAlbumUri(String albumUri) {
        miAlbumUri = albumUri;
    }

    public String getAlbumUri() {
        return miAlbumUri;
    }

    public void setNodeId(String nodeId) {
        miNodeId = nodeId;
    }

    public String getNodeId() {
        return miNodeId;
    }

    /**
     * Builds one line per field, each starting with a newline, e.g.
     * "\nMimeType=audio/mpeg\nURI=..."; null fields print as "null".
     */
    public String toPrint(){
        String result;
        result = "\nMimeType=" + miMimeType;
        result += "\nURI=" + miURI;
        result += "\nTitle=" + miTitle;
        result += "\nDate=" + miDate;
        result += "\nArtist=" + miArtist;
        result += "\nAlbum=" + miAlbum;
        result += "\nAlbumUri=" + miAlbumUri;
        result += "\nNodeId=" + miNodeId;
        return result;
    }
}
