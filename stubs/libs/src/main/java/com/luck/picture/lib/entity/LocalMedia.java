// Stand-in for PictureSelector 2.x's LocalMedia (com.github.LuckSiege.PictureSelector): one picked file, copied to a real path.
package com.luck.picture.lib.entity;

public class LocalMedia {
    /** A readable file holding the picked content. */
    private String realPath;
    /** The cropped copy, set when isCut is true. */
    private String cutPath;
    private boolean isCut;

    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public String getCutPath() {
        return cutPath;
    }

    public void setCutPath(String cutPath) {
        this.cutPath = cutPath;
    }

    public boolean isCut() {
        return isCut;
    }

    public void setCut(boolean cut) {
        isCut = cut;
    }
}
