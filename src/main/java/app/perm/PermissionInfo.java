package app.perm;

/**
 * The permission bits of one `ls -l` line, as "rwx"-style triplets for owner, group and others.
 */
public class PermissionInfo {
    private final char type;
    private final String ownerPermissions;
    private final String groupPermissions;
    private final String otherPermissions;

    public PermissionInfo(char type, String ownerPermissions, String groupPermissions, String otherPermissions) {
        this.type = type;
        this.ownerPermissions = ownerPermissions;
        this.groupPermissions = groupPermissions;
        this.otherPermissions = otherPermissions;
    }

    /** The first character of the mode field: '-' file, 'd' folder, 'l' link, ... */
    public char getType() {
        return type;
    }

    public String getOwnerPermissions() {
        return ownerPermissions;
    }

    public String getGroupPermissions() {
        return groupPermissions;
    }

    public String getOtherPermissions() {
        return otherPermissions;
    }
}
