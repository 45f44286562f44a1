package com.renneza.deepdetective.spyware;

/**
 * One signature entry of the downloaded spyware list: the malware name shown to the user, the
 * package name it is installed under and, where the entry has one, the SHA-256 of its APK.
 */
public class Spyware {

    private String malwareName;
    private String packageName;
    private String sha256;

    public Spyware(String malwareName, String packageName, String sha256) {
        this.malwareName = malwareName;
        this.packageName = packageName;
        this.sha256 = sha256;
    }

    public String getMalwareName() {
        return malwareName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Lowercase hex, or "" when the entry matches by package name alone.
     */
    public String getSha256() {
        return sha256;
    }
}
