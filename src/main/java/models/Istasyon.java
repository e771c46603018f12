/*
 * A plain data holder for one Istasyon row, filled either through setters or straight from the
 * current row of a database Cursor. The two Cursor constructors read the columns named by Database
 * constants and differ only in which id column they use. Neither constructor sets kategori or
 * sehir, so after building from a Cursor those two stay null until their setters are called.
 */
package models;

import android.database.Cursor;

import database.Database;

public class Istasyon {

    int id;
    String istasyonAdi;
    String istasyonSlogani;
    String kategori;
    String sehir;
    String logoURL;
    String yayinURL;
    int like;
    int dislike;
    int izlenme;

    /**
     * Leaves every String field null and every int field 0, for callers that fill the object
     * through setters.
     */
    public Istasyon() {

    }

    /**
     * Reads the row the cursor is currently on, so the caller must have moved it onto a valid row
     * first; getColumnIndex returns -1 for a column name the query did not select.
     */
    public Istasyon(Cursor crs) {
        // The id comes from the Database._ID column here; the other constructor reads
        // Database._IDA instead.
        id = crs.getInt(crs.getColumnIndex(Database._ID));
        istasyonAdi = crs.getString(crs.getColumnIndex(Database.ISTASYON_ADI));
        istasyonSlogani = crs.getString(crs.getColumnIndex(Database.ISTASYON_SLOGANI));
        logoURL = crs.getString(crs.getColumnIndex(Database.ISTASYON_LOGO));
        yayinURL = crs.getString(crs.getColumnIndex(Database.YAYIN_URL));
        like = crs.getInt(crs.getColumnIndex(Database.LIKE));
        dislike = crs.getInt(crs.getColumnIndex(Database.DISLIKE));
        izlenme = crs.getInt(crs.getColumnIndex(Database.IZLENME));
    }

    /**
     * Same mapping as the one-argument constructor except the id is taken from Database._IDA; the
     * variant value is never read and only picks this overload.
     */
    public Istasyon(Cursor crs, int variant) {
        id = crs.getInt(crs.getColumnIndex(Database._IDA));
        istasyonAdi = crs.getString(crs.getColumnIndex(Database.ISTASYON_ADI));
        istasyonSlogani = crs.getString(crs.getColumnIndex(Database.ISTASYON_SLOGANI));
        logoURL = crs.getString(crs.getColumnIndex(Database.ISTASYON_LOGO));
        yayinURL = crs.getString(crs.getColumnIndex(Database.YAYIN_URL));
        like = crs.getInt(crs.getColumnIndex(Database.LIKE));
        dislike = crs.getInt(crs.getColumnIndex(Database.DISLIKE));
        izlenme = crs.getInt(crs.getColumnIndex(Database.IZLENME));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIstasyonAdi() {
        return istasyonAdi;
    }

    public void setIstasyonAdi(String istasyonAdi) {
        this.istasyonAdi = istasyonAdi;
    }

    public String getIstasyonSlogani() {
        return istasyonSlogani;
    }

    public void setIstasyonSlogani(String istasyonSlogani) {
        this.istasyonSlogani = istasyonSlogani;
    }

    public String getKategori() {
        return kategori;
    }

    public void setKategori(String kategori) {
        this.kategori = kategori;
    }

    public String getSehir() {
        return sehir;
    }

    public void setSehir(String sehir) {
        this.sehir = sehir;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public String getYayinURL() {
        return yayinURL;
    }

    public void setYayinURL(String yayinURL) {
        this.yayinURL = yayinURL;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public int getDislike() {
        return dislike;
    }

    public void setDislike(int dislike) {
        this.dislike = dislike;
    }

    public int getIzlenme() {
        return izlenme;
    }

    public void setIzlenme(int izlenme) {
        this.izlenme = izlenme;
    }

}
