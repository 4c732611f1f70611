/*
 * Holds a user profile as Firebase maps it; the reward rows read the name and photo to fill each
 * row.
 */
package sub4sub.subchat.model;

/**
 * A user's public profile, as sign-in stores it: name and photo url.
 */
public class User {
    public String name;
    public String photo;

    public User(String name, String photo) {
        this.name = name;
        this.photo = photo;
    }

    /**
     * Firebase needs this constructor to deserialize snapshots.
     */
    public User() {
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }
}
