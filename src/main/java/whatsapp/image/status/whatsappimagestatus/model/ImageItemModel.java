/*
 * Data holder for one image entry with an integer ID, a path string and a new flag, each read and
 * written through a getter and setter.
 */
package whatsapp.image.status.whatsappimagestatus.model;

public class ImageItemModel {

    int ImageID;
    String ImagePath;
    /**
     * Unset fields keep Java defaults: 0 for the ID, null for the path, false here.
     */
    boolean isNew;


    public void setImageID(int id) {
        ImageID = id;
    }

    public int getImageID() {
        return this.ImageID;
    }

    public void setImagePath(String imagepath) {
        ImagePath = imagepath;
    }

    public String getImagePath() {
        return this.ImagePath;
    }

    public void setIsNew(boolean isnew) {
        isNew = isnew;
    }

    public boolean getIsNew() {
        return this.isNew;
    }

}
